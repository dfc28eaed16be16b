/*
 * Decodes an image stream into a Bitmap shrunk by a power-of-two sample size that fits both the
 * requested dimensions and the device's maximum GL texture size. decodeSampled first reads only
 * the bounds, picks the sample size, rewinds the stream and then decodes the pixels. Passing back
 * an earlier SampledBitmap with a sample size of at least 1 skips the bounds pass and reuses that
 * size. getMaxTextureSize builds a throwaway EGL pbuffer context to read the texture limit and
 * then tears it down.
 */
package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class BitmapSampler
{
    /**
     * Pairs a sample size with its decoded bitmap; a null bitmap means only the size was worked
     * out, and the object can be passed back to decodeSampled to decode with that size.
     */
    public static class SampledBitmap
    {
        private final int sampleSize;
        private final Bitmap bitmap;

        public SampledBitmap(int sampleSize, Bitmap bitmap)
        {
            this.sampleSize = sampleSize;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap()
        {
            return bitmap;
        }

        public int getSampleSize()
        {
            return sampleSize;
        }

        public boolean hasBitmap()
        {
            return bitmap != null;
        }

        public boolean isValidSampleSize()
        {
            return sampleSize >= 1;
        }
    }

    public static SampledBitmap decodeSampled(InputStream inputStream, int desiredWidth, int desiredHeight,
                                              SampledBitmap sampledBitmap)
            throws IOException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only a missing or non-positive sample size triggers the bounds pass; otherwise the
        // stream is decoded at once with the given size.
        if (sampledBitmap == null || !sampledBitmap.isValidSampleSize())
        {
            if (inputStream.markSupported())
            {
                // The bounds pass consumes bytes, so the start is marked for reset to rewind to;
                // an unmarked stream makes reset throw, leaving only the sample size.
                inputStream.mark(inputStream.available());
            }
            int sampleSize = 1; // default to full size

            // Fetch and examine the bitmap bounds, discarding pixels
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // make sure the bounds could be decoded
            if (options.outHeight == -1 || options.outWidth == -1) return null;

            // Calculate the largest inSampleSize that retains dimensions above
            // the desired values.
            if (desiredWidth > 0 || desiredHeight > 0)
            {
                // Without a width target, MAX_VALUE lets the height result win the min below; with
                // neither target the size stays 1.
                sampleSize = desiredWidth > 0
                        ? calcHalfSampleSize(options.outWidth, desiredWidth)
                        : Integer.MAX_VALUE;
                if (desiredHeight > 0)
                {
                    // Taking the smaller size keeps both sides at or above their targets:
                    // 4000x3000 toward 500x500 gives 8 for width and 4 for height, so 4 decodes to
                    // 1000x750.
                    sampleSize = Math.min(calcHalfSampleSize(options.outHeight, desiredHeight), sampleSize);
                }
            }
            final int maxTexture = getMaxTextureSize();
            // The texture limit can only raise the size: a 5000 px side against 2048 gives 4, so
            // 1250 px.
            sampleSize = Math.max(calcSampleSize(options.outWidth, maxTexture), sampleSize);
            sampleSize = Math.max(calcSampleSize(options.outHeight, maxTexture), sampleSize);

            sampledBitmap = new SampledBitmap(sampleSize, null);
            try
            {
                inputStream.reset();
            }
            catch (IOException e)
            {
                // We won't be able to decode it, but the sample size is useful
                return sampledBitmap;
            }
            options.inJustDecodeBounds = false;
        }

        // Decode bitmap with inSampleSize set
        options.inSampleSize = sampledBitmap.getSampleSize();

        // BitmapFactory returns null when it cannot decode, which hasBitmap then reports as false.
        return new SampledBitmap(sampledBitmap.getSampleSize(),
                BitmapFactory.decodeStream(inputStream, null, options));
    }

    /**
     * Doubles until the integer quotient fits; a non-positive limit yields 1.
     */
    private static int calcSampleSize(int imageSize, int maxDimensionSize)
    {
        int sampleSize  = 1;
        if (maxDimensionSize > 0)
        {
            while (imageSize / sampleSize > maxDimensionSize)
            {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Largest power of two keeping imageSize / sampleSize at or above desiredSize, e.g. 4000 and
     * 500 give 8; images no larger than the target stay at 1.
     */
    private static int calcHalfSampleSize(int imageSize, int desiredSize)
    {
        int halfSize;
        int sampleSize = 1;
        if (desiredSize > 0 && imageSize > desiredSize)
        {
            halfSize = imageSize / 2;
            while (halfSize / sampleSize >= desiredSize)
            {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    // Queries the maximum texture size through a temporary EGL context.
    private static int getMaxTextureSize()
    {
        // Return a safe minimum default.
        int maxTextureSize = 1024;

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] vers = new int[2];
        egl.eglInitialize(dpy, vers);

        // Asks for an RGB config that supports pbuffers, so no window is needed.
        int[] configAttr = {
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        egl.eglChooseConfig(dpy, configAttr, configs, 1, numConfig);
        // No matching config: release the display and keep the 1024 fallback without creating a
        // context.
        if (numConfig[0] == 0)
        {
            egl.eglTerminate(dpy);
            return maxTextureSize;
        }

        EGLConfig config = configs[0];
        int[] surfAttr = {
                EGL10.EGL_WIDTH, 64,
                EGL10.EGL_HEIGHT, 64,
                EGL10.EGL_NONE
        };

        // The 64x64 pbuffer exists only so the context can be made current, which glGetIntegerv
        // requires.
        EGLSurface surf = egl.eglCreatePbufferSurface(dpy, config, surfAttr);

        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        int[] ctxAttrib = {
                EGL_CONTEXT_CLIENT_VERSION, 1,
                EGL10.EGL_NONE
        };

        // Client version 1 matches the GLES10 query below.
        EGLContext ctx = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, ctxAttrib);
        egl.eglMakeCurrent(dpy, surf, surf, ctx);

        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

        // Unbinds the context before destroying the surface and context, then terminates the
        // display.
        egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(dpy, surf);
        egl.eglDestroyContext(dpy, ctx);
        egl.eglTerminate(dpy);

        // A zero reading keeps the 1024 fallback.
        if (maxSize[0] != 0)
        {
            maxTextureSize = maxSize[0];
        }

        return maxTextureSize;
    }
}
