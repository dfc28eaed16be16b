/*
 * Represents one file on a message. One kind is built from a local AttachmentFile, which gives it
 * a type, a file URI and a lowercased extension. The other is parsed from a server element, which
 * gives it an object ID, a label and an extension. getThumbnail decodes a downsampled bitmap for
 * local images on first call and caches it. The parcel round trip carries everything except that
 * cached bitmap.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A file on a message: one the user attaches to a message being written (with its local URI), or
 * one parsed from a message the server sent.
 */
public class Attachment implements IParcelable {
    public enum AttachmentType {
        IMAGE, VIDEO, PDF
    }

    /**
     * The smallest side, in pixels, that downsampling keeps a thumbnail at or above.
     */
    private static final int THUMBNAIL_SIDE = 256;

    private String id;
    private String label;
    private String extension;
    private AttachmentType type;
    private Uri uri;
    /**
     * Lazily decoded and not written to the parcel. A copy rebuilt from a parcel decodes it again
     * on first request.
     */
    private Bitmap thumbnail;

    public Attachment() {
    }

    public Attachment(Context context, AttachmentFile file) {
        type = file.getType();
        uri = Uri.fromFile(new File(file.getLocalPath()));
        String name = file.getFileName();
        // The extension is the text after the last dot. For example, "photo.JPG" gives "jpg",
        // "a.tar.gz" gives "gz", and a name with no dot or a null name gives "".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public AttachmentType getType() {
        return type;
    }

    public String getExtension() {
        return extension;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * A small picture of an image attachment; null for other types or an unreadable file.
     */
    public Bitmap getThumbnail(Context context) {
        // Decodes once and caches the result. A failed decode leaves the field null, so the next
        // call tries again.
        if (thumbnail == null && type == AttachmentType.IMAGE && uri != null && uri.getPath() != null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the size is read, into outWidth and outHeight, and
            // no pixels are loaded.
            BitmapFactory.decodeFile(uri.getPath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while halving once more keeps both sides at or above 256.
            // For example, for 1000x800: 500x400 passes, so the size becomes 2. Then 250x200
            // fails, so it stays 2 and decodes to about 500x400. An unreadable file reports a
            // negative size, so the loop never runs.
            while (bounds.outWidth / (options.inSampleSize * 2) >= THUMBNAIL_SIDE
                    && bounds.outHeight / (options.inSampleSize * 2) >= THUMBNAIL_SIDE) {
                options.inSampleSize *= 2;
            }
            thumbnail = BitmapFactory.decodeFile(uri.getPath(), options);
        }
        return thumbnail;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tags are compared in lowercase. A parsed attachment gets no type or URI, so
                // getThumbnail returns null for it.
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "objectid":
                        id = parser.nextText();
                        break;
                    case "label":
                        label = parser.nextText();
                        break;
                    case "filetype":
                        // Lowercased so it matches the extensions a local file produces.
                        extension = parser.nextText().toLowerCase(Locale.US);
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(label);
        dest.writeString(extension);
        // Writes -1 for a missing type; otherwise writes the ordinal. Reordering AttachmentType
        // changes which type a parcelled ordinal reads back as.
        dest.writeInt(type == null ? -1 : type.ordinal());
        // The parcel constructor must read these fields in this same order.
        dest.writeParcelable(uri, flags);
    }

    private Attachment(Parcel in) {
        id = in.readString();
        label = in.readString();
        extension = in.readString();
        int typeIndex = in.readInt();
        // Maps -1 back to null and any other value to the type at that ordinal.
        type = typeIndex < 0 ? null : AttachmentType.values()[typeIndex];
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
