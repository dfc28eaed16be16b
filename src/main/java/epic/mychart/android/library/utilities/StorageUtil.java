/*
 * Manages the wp_temp folder in the app's cache, where attachments are copied, and reports whether
 * a camera and external storage are present. loadFile hands each copy to one shared background
 * thread, so copies run one at a time in the order they are submitted. The outcome comes back
 * through the callback.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import epic.mychart.android.library.custominterfaces.FileLoadCallback;
import epic.mychart.android.library.customobjects.AttachmentFile;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Storage for attachments: the temporary folder for picked and captured files, and copying a
 * picked file there.
 */
public class StorageUtil {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static File getTemporaryDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "wp_temp");
        // The result of mkdirs is not checked. It returns false when the folder already exists,
        // which is the usual case.
        dir.mkdirs();
        return dir;
    }

    public static void clearTemporaryFiles(Context context) {
        File[] files = getTemporaryDirectory(context).listFiles();
        // listFiles gives null when the folder cannot be listed; in that case nothing is deleted.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * A capture is written to a file first, so it needs storage.
     */
    public static boolean isCaptureSupported() {
        return isExternalStorageAvailable();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copies the file into the temporary folder off the main thread; onLoadInBackground runs on
     * that thread after the copy, onLoaded or onFailure on the main thread.
     */
    public static void loadFile(Context context, AttachmentFile file, boolean temporary, FileLoadCallback callback) {
        // The application context keeps the queued task from holding on to an activity.
        Context appContext = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                file.copyToLocal(appContext, getTemporaryDirectory(appContext));
                // Runs on the executor thread, after the copy, for work that should stay off the
                // main thread.
                callback.onLoadInBackground(file);
                main.post(() -> callback.onLoaded(file));
            } catch (IOException e) {
                // A failure is delivered on the main thread, just like success.
                main.post(() -> callback.onFailure(e));
            }
        });
    }
}
