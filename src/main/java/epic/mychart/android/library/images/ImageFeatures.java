/*
 * Reports provider images as always enabled, because areProviderImagesEnabled returns the constant
 * true.
 */
package epic.mychart.android.library.images;

/**
 * Whether provider pictures are shown next to names. The portal's photo service is not part of
 * this app, so the picture is the placeholder that ProviderImageView draws.
 */
public class ImageFeatures {
    public static boolean areProviderImagesEnabled() {
        return true;
    }
}
