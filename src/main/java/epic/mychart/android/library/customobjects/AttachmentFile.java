/*
 * Describes a picked file held either by a disk path or by a content URI. For a path, the name and
 * size come from the file. For a URI they are queried from the content resolver, with the URI's
 * last path segment as a fallback name. openStream reads from whichever source is set, and
 * readHeader uses it to read the first bytes. copyToLocal copies the bytes into a folder and
 * switches the object over to the copy.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import epic.mychart.android.library.messages.Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file the user picked to attach: its name, size, type and where its bytes are. A file behind a
 * content URI has no local path until it is copied (StorageUtil.loadFile).
 */
public class AttachmentFile {
    private final Context context;
    private final Uri uri;
    private String localPath;
    private String fileName;
    private long size;
    private Attachment.AttachmentType type;

    public AttachmentFile(Context context, ExternalFile file) {
        // Stores the application context, so the object does not keep a screen alive.
        this.context = context.getApplicationContext();
        this.uri = file.getUri(context);
        this.localPath = file.getPath();
        if (localPath != null) {
            File f = new File(localPath);
            fileName = f.getName();
            // File.length() returns 0 for a missing file, so a path to nothing gives size 0.
            size = f.length();
        } else {
            // Reads only the first row. The cursor is closed when the block ends, and a null
            // cursor leaves the name and size unset.
            try (Cursor cursor = this.context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    fileName = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                    // A missing column leaves the name null and the size 0.
                    size = sizeIndex >= 0 ? cursor.getLong(sizeIndex) : 0;
                }
            } catch (RuntimeException e) {
                // Name and size stay unknown; validation then refuses the file.
            }
            if (fileName == null) {
                // Used when the provider gave no display name or the query failed.
                fileName = uri.getLastPathSegment();
            }
        }
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public Attachment.AttachmentType getType() {
        return type;
    }

    public void setType(Attachment.AttachmentType type) {
        this.type = type;
    }

    public InputStream openStream() throws IOException {
        // After copyToLocal has run, localPath is set, so later reads come from the copy.
        if (localPath != null) {
            return new FileInputStream(localPath);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    /**
     * The first bytes of the file, or null if it cannot be read.
     */
    public byte[] readHeader(int length) {
        try (InputStream in = openStream()) {
            byte[] header = new byte[length];
            int read = 0;
            int n;
            // A read may return fewer bytes than asked for, so the loop repeats until the buffer
            // is full or a read returns no bytes.
            while (read < length && (n = in.read(header, read, length - read)) > 0) {
                read += n;
            }
            // Example: asking for 8 bytes of a 5-byte file returns a 5-byte array, so callers must
            // check the length.
            return read == length ? header : java.util.Arrays.copyOf(header, read);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the bytes into the folder; the copy becomes the local path.
     */
    public void copyToLocal(Context context, File directory) throws IOException {
        // The nanoTime prefix keeps two copies of the same file name from overwriting each other.
        File target = new File(directory, System.nanoTime() + "_" + fileName);
        // Both streams are closed even when the copy fails. On an exception, localPath and size
        // keep their old values, because they are set only after the copy.
        try (InputStream in = openStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        localPath = target.getPath();
        // The size is read again from the copy and replaces the size the provider reported.
        size = target.length();
    }
}
