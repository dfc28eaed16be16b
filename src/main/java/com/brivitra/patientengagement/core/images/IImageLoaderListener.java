/*
 * Callback through which ImageLoader delivers an image: synchronously on the caller's thread for a
 * cache hit, otherwise posted to the main thread after the download.
 */
package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.Drawable;

public interface IImageLoaderListener {
    /**
     * @param drawable the image, or null when it could not be loaded
     * @param imageUrl the address it came from, or null for a bundled image
     */
    void onImageLoaded(Drawable drawable, String imageUrl);
}
