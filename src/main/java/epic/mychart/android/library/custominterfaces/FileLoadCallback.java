/*
 * Receives the course of copying an attachment: the step run in the background, completion with
 * the file, or failure with its IOException.
 */
package epic.mychart.android.library.custominterfaces;

import epic.mychart.android.library.customobjects.AttachmentFile;

import java.io.IOException;

/**
 * Told about a file being copied to local storage: the background step, the end, or a failure.
 */
public interface FileLoadCallback {
    void onLoadInBackground(AttachmentFile file);

    void onLoaded(AttachmentFile file);

    void onFailure(IOException e);
}
