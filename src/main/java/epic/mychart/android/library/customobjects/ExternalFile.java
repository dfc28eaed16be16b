/*
 * Holds either a disk path or a content URI. A file: URI is turned into its path, so the shown
 * factories never set both. exists and getUri answer from the path when there is one, and from the
 * URI otherwise. The parcel stores the path first, then the URI.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.utilities.StorageUtil;

import java.io.File;
import java.io.IOException;

/**
 * A file outside the app's own data: a file on disk (a capture target or a picked file) or a
 * content URI another app handed over.
 */
public class ExternalFile implements Parcelable {
    public enum StorageLocation {
        TEMPORARY
    }

    private String path;
    private Uri uri;

    /**
     * Creates an empty file with the extension in the location, e.g. the target of a camera
     * capture; exists() is false if it could not be made.
     */
    public ExternalFile(Context context, StorageLocation location, String extension) {
        // The nanoTime in the name keeps one capture from overwriting another.
        File file = new File(StorageUtil.getTemporaryDirectory(context), "capture_" + System.nanoTime() + "." + extension);
        try {
            file.createNewFile();
        } catch (IOException e) {
            // exists() reports the failure.
        }
        // The path is set even when creating the file failed, so callers must ask exists().
        path = file.getPath();
    }

    private ExternalFile(String path, Uri uri) {
        this.path = path;
        this.uri = uri;
    }

    /**
     * Null when there is no URI.
     */
    public static ExternalFile fromUri(Context context, StorageLocation location, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file: URI becomes a plain path, so the name and size can be read from disk. Every
        // other scheme stays a URI.
        if ("file".equals(uri.getScheme())) {
            return new ExternalFile(uri.getPath(), null);
        }
        return new ExternalFile(null, uri);
    }

    public boolean exists() {
        // For a URI this only checks that one is held. The content is not opened.
        return path != null ? new File(path).exists() : uri != null;
    }

    public Uri getUri(Context context) {
        // The path wins when it is set, and a file URI is built from it.
        return path != null ? Uri.fromFile(new File(path)) : uri;
    }

    /**
     * The path on disk; null for a content URI.
     */
    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<ExternalFile> CREATOR = new Creator<ExternalFile>() {
        @Override
        public ExternalFile createFromParcel(Parcel in) {
            // Reads the path, then the URI, matching writeToParcel. Uri's class loader is what
            // lets the parcel rebuild the URI.
            return new ExternalFile(in.readString(), in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public ExternalFile[] newArray(int size) {
            return new ExternalFile[size];
        }
    };
}
