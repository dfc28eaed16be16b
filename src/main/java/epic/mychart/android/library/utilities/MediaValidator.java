/*
 * Checks a file's leading bytes to decide whether it really is one of a few image or video
 * formats. Both public checks read the header once through readHeader. They then try each
 * lowercased extension against a fixed byte pattern for that format. A null header or an unknown
 * extension counts as no match.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.AttachmentFile;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Checks that a file's first bytes are those of an image or video type.
 */
public class MediaValidator {
    /**
     * Covers every pattern below. The furthest one ends at byte 8: four bytes read from offset 4
     * for the video formats.
     */
    private static final int HEADER_LENGTH = 12;

    /**
     * True when the file starts the way files of its own extension do.
     */
    public static boolean hasKnownSignature(AttachmentFile file) {
        // A name without a dot gives an empty extension, which matches no case, so the result is
        // false.
        return matchesSignature(file, Arrays.asList(getExtension(file.getFileName())));
    }

    /**
     * True when the file starts the way files of one of the extensions do.
     */
    public static boolean matchesSignature(AttachmentFile file, List<String> extensions) {
        byte[] header = file.readHeader(HEADER_LENGTH);
        if (header == null) {
            return false;
        }
        for (String extension : extensions) {
            if (matches(header, extension.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(byte[] h, String extension) {
        switch (extension) {
            case "jpg":
            case "jpeg":
                return startsWith(h, 0, 0xFF, 0xD8, 0xFF);
            case "png":
                return startsWith(h, 0, 0x89, 'P', 'N', 'G');
            case "gif":
                return startsWith(h, 0, 'G', 'I', 'F', '8');
            case "bmp":
                return startsWith(h, 0, 'B', 'M');
            case "mp4":
            case "m4v":
            case "mov":
            case "3gp":
                // The four video extensions share one test, the text "ftyp" at offsets 4 to 7. The
                // first four bytes are not compared.
                return startsWith(h, 4, 'f', 't', 'y', 'p');
            default:
                return false;
        }
    }

    private static boolean startsWith(byte[] header, int offset, int... expected) {
        // A header that is too short fails instead of indexing past its end. For example, a 5-byte
        // header fails the video test, which needs 4 + 4 = 8 bytes.
        if (header.length < offset + expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            // Masking turns the signed byte into 0..255 so it can equal values such as 0xFF.
            // Without the mask, 0xFF would read as -1.
            if ((header[offset + i] & 0xFF) != expected[i]) {
                return false;
            }
        }
        return true;
    }

    private static String getExtension(String fileName) {
        // Only the text after the last dot counts, so "scan.backup.PNG" gives "PNG". Lowercasing
        // happens later, in matchesSignature.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
