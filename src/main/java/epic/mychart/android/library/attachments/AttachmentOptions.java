/*
 * Bundles four fixed switches that say which kinds of attachment a form allows, set once through
 * create.
 */
package epic.mychart.android.library.attachments;

/**
 * The kinds of attachment a form offers.
 */
public class AttachmentOptions {
    private final boolean allowCapture;
    private final boolean allowPhotos;
    private final boolean allowVideos;
    private final boolean allowDocuments;

    private AttachmentOptions(boolean allowCapture, boolean allowPhotos, boolean allowVideos, boolean allowDocuments) {
        this.allowCapture = allowCapture;
        this.allowPhotos = allowPhotos;
        this.allowVideos = allowVideos;
        this.allowDocuments = allowDocuments;
    }

    /**
     * The arguments go in as capture, photos, videos, documents. Since all four are booleans,
     * swapping two still compiles, so callers must keep this order.
     */
    public static AttachmentOptions create(boolean allowCapture, boolean allowPhotos, boolean allowVideos, boolean allowDocuments) {
        return new AttachmentOptions(allowCapture, allowPhotos, allowVideos, allowDocuments);
    }
}
