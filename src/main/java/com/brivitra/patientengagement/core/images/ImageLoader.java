/*
 * Loads images by URL through a memory cache shared by the whole process. A hit answers at once; a
 * miss is downloaded and decoded on one background thread, cached only on success, and reported on
 * the main thread. The cache is guarded by its own monitor because the worker writes to it while
 * callers read it.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images on a background thread, keeps them in memory by URL, and reports on the main
 * thread.
 */
public final class ImageLoader {
    /**
     * A single worker thread, so downloads run one at a time in the order they were requested.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by the exact URL string and never cleared in this class; every access holds
     * synchronized(sCache).
     */
    private static final Map<String, Bitmap> sCache = new HashMap<>();

    private ImageLoader() {
    }

    public static void loadImage(final Context context, ICacheableImageDataSource source, final IImageLoaderListener listener) {
        final String url = source.getImageURL();
        final Handler main = new Handler(Looper.getMainLooper());
        // A cache hit calls the listener right away on the calling thread, before loadImage
        // returns; only misses go through the executor and the main-thread post.
        synchronized (sCache) {
            Bitmap cached = sCache.get(url);
            if (cached != null) {
                listener.onImageLoaded(new BitmapDrawable(context.getResources(), cached), url);
                return;
            }
        }
        // Two requests for the same uncached URL both download it, because a URL enters the cache
        // only after a download succeeds.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // 30-second connect and read limits, so a stalled server ends in a null image
                    // instead of holding the single worker indefinitely.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                }
                // Null here means the URL, connection, response or decode failed; decodeStream
                // also returns null for data it cannot decode.
                final Bitmap result = bitmap;
                // Failures are not cached, so a later call for the same URL tries again.
                if (result != null) {
                    synchronized (sCache) {
                        sCache.put(url, result);
                    }
                }
                // The listener is always called, with a null drawable on failure, and on the main
                // thread so it can update views.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable drawable = result == null ? null : new BitmapDrawable(context.getResources(), result);
                        listener.onImageLoaded(drawable, url);
                    }
                });
            }
        });
    }
}
