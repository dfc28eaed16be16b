/*
 * Holds the server's limits for message attachments and answers whether a file may be attached.
 * parse reads the counts, the size limits and two extension lists. The lists are lowercased as
 * they are read. allowsImages and allowsVideos report whether a kind is allowed at all. The
 * isExtensionAllowed methods check a file name's last extension against the lists. The same fields
 * travel through a Parcel in a fixed order.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What a message may carry: how many attachments, which image and video extensions, and the
 * largest size of each (bytes).
 */
public class AttachmentSettings implements IParcelable {
    /**
     * Stays 0 when the tag is absent.
     */
    private int maxAttachments;
    private long maxImageSize;
    private long maxVideoSize;
    private ArrayList<String> imageExtensions = new ArrayList<>();
    private ArrayList<String> videoExtensions = new ArrayList<>();

    public AttachmentSettings() {
    }

    public int getMaxAttachments() {
        return maxAttachments;
    }

    public long getMaxImageSize() {
        return maxImageSize;
    }

    public long getMaxVideoSize() {
        return maxVideoSize;
    }

    public List<String> getImageExtensions() {
        return imageExtensions;
    }

    public List<String> getVideoExtensions() {
        return videoExtensions;
    }

    public boolean allowsImages() {
        // A kind is allowed only with at least one extension and a positive size limit. Since the
        // limits start at 0, a response without MaxImageSize allows no images.
        return !imageExtensions.isEmpty() && maxImageSize > 0;
    }

    public boolean allowsVideos() {
        return !videoExtensions.isEmpty() && maxVideoSize > 0;
    }

    public boolean isImageExtensionAllowed(String fileName) {
        return hasExtension(fileName, imageExtensions);
    }

    public boolean isVideoExtensionAllowed(String fileName) {
        return hasExtension(fileName, videoExtensions);
    }

    private static boolean hasExtension(String fileName, List<String> extensions) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // Lowercases the file's last extension to match the lists. For example, "Clip.MP4" matches
        // when "mp4" was listed. "notes" has no dot, and a null name returns false.
        return dot >= 0 && extensions.contains(fileName.substring(dot + 1).toLowerCase(Locale.US));
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = JsonUtil.getTagName(parser);
                switch (StringChecks.toLowerCase(tag)) {
                    case "maxattachments":
                        // Surrounding whitespace is trimmed first. Text that is not a number
                        // throws NumberFormatException, which is not caught here, so it ends the
                        // whole parse.
                        maxAttachments = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "maximagesize":
                        maxImageSize = Long.parseLong(parser.nextText().trim());
                        break;
                    case "maxvideosize":
                        maxVideoSize = Long.parseLong(parser.nextText().trim());
                        break;
                    case "imageextensions":
                        // The tag is passed in its original case, so readExtensions stops at that
                        // element's own end.
                        imageExtensions = readExtensions(parser, tag);
                        break;
                    case "videoextensions":
                        videoExtensions = readExtensions(parser, tag);
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }

    /**
     * Reads the text of every child element up to the end of listTag, whatever the children are
     * named. Each value is trimmed and lowercased. For example, " JPG " is stored as "jpg".
     */
    private static ArrayList<String> readExtensions(XmlPullParser parser, String listTag) throws XmlPullParserException, IOException {
        ArrayList<String> extensions = new ArrayList<>();
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, listTag)) {
            if (event == XmlPullParser.START_TAG) {
                extensions.add(parser.nextText().trim().toLowerCase(Locale.US));
            }
            event = parser.next();
        }
        return extensions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxAttachments);
        dest.writeLong(maxImageSize);
        dest.writeLong(maxVideoSize);
        // The parcel constructor reads these in this order, into the lists already created by the
        // field initializers.
        dest.writeStringList(imageExtensions);
        dest.writeStringList(videoExtensions);
    }

    private AttachmentSettings(Parcel in) {
        maxAttachments = in.readInt();
        maxImageSize = in.readLong();
        maxVideoSize = in.readLong();
        // Parcel.readStringList fills an existing list. That works because the field initializers
        // run before this constructor body.
        in.readStringList(imageExtensions);
        in.readStringList(videoExtensions);
    }

    public static final Creator<AttachmentSettings> CREATOR = new Creator<AttachmentSettings>() {
        @Override
        public AttachmentSettings createFromParcel(Parcel in) {
            return new AttachmentSettings(in);
        }

        @Override
        public AttachmentSettings[] newArray(int size) {
            return new AttachmentSettings[size];
        }
    };
}
