/*
 * Lets an activity pick how the user attaches a file, then builds the matching intent.
 * getFileChooserTypeSelectionForActivity filters the requested types and either answers at once or
 * shows a dialog. choose reports the pick to the activity, which must implement the listener. A
 * camera capture without the camera permission is parked in pendingCapture until the activity
 * forwards its permission result to onRequestPermissionsResultForActivity.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Picking files for attachments: asks which way (choose or take, image or video), builds the
 * intents, and asks for the camera permission before a capture.
 */
public class FileUtil {
    /**
     * A selection ends either in onUserChoseType with the picked type or in
     * onUserCanceledTypeSelection.
     */
    public interface FileChooserTypeSelectionListener {
        void onUserCanceledTypeSelection();

        void onUserChoseType(FileChooserType type);
    }

    /**
     * The result handler ignores every other request code.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 110;
    /**
     * Only one capture can wait at a time, so a second request made before the result replaces the
     * first. It is cleared once a matching result arrives, whether granted or not.
     */
    private static FileChooserType pendingCapture;

    /**
     * The activity must be the listener. One type is taken at once; several are offered in a
     * dialog, in the enum's order.
     */
    public static void getFileChooserTypeSelectionForActivity(Activity activity, Set<FileChooserType> types) {
        FileChooserTypeSelectionListener listener = (FileChooserTypeSelectionListener) activity;
        // Walks the enum rather than the set, so the offer order stays fixed. An empty set cancels
        // at once, and a single type skips the dialog.
        List<FileChooserType> offered = new ArrayList<>();
        for (FileChooserType type : FileChooserType.values()) {
            if (types.contains(type)) {
                offered.add(type);
            }
        }
        if (offered.isEmpty()) {
            listener.onUserCanceledTypeSelection();
        } else if (offered.size() == 1) {
            choose(activity, offered.get(0));
        } else {
            CharSequence[] labels = new CharSequence[offered.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = activity.getString(getLabel(offered.get(i)));
            }
            // Tapping an item dismisses the dialog and passes that type to choose. Only
            // cancelling, for example with the back button, reports a cancel.
            new AlertDialog.Builder(activity)
                    .setItems(labels, (dialog, which) -> choose(activity, offered.get(which)))
                    .setOnCancelListener(dialog -> listener.onUserCanceledTypeSelection())
                    .show();
        }
    }

    private static void choose(Activity activity, FileChooserType type) {
        boolean capture = type == FileChooserType.ImageTaker || type == FileChooserType.VideoTaker;
        if (capture && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingCapture = type;
            ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        ((FileChooserTypeSelectionListener) activity).onUserChoseType(type);
    }

    /**
     * Every type not named here gets the choose-photo label.
     */
    private static int getLabel(FileChooserType type) {
        switch (type) {
            case ImageTaker:
                return R.string.wp_file_chooser_take_photo;
            case VideoChooser:
                return R.string.wp_file_chooser_choose_video;
            case VideoTaker:
                return R.string.wp_file_chooser_take_video;
            default:
                return R.string.wp_file_chooser_choose_photo;
        }
    }

    /**
     * Goes on with the capture the user chose once the camera permission is granted.
     */
    public static void onRequestPermissionsResultForActivity(int requestCode, String[] permissions, int[] grantResults, Activity activity, UserContext context) {
        // If nothing is pending, or the request code differs, nothing is reported.
        if (requestCode != CAMERA_PERMISSION_REQUEST || pendingCapture == null) {
            return;
        }
        FileChooserType type = pendingCapture;
        // Cleared before the listener runs, so the listener can start a new selection.
        pendingCapture = null;
        FileChooserTypeSelectionListener listener = (FileChooserTypeSelectionListener) activity;
        // An empty result array, which Android sends when the request is interrupted, counts as a
        // refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listener.onUserChoseType(type);
        } else {
            listener.onUserCanceledTypeSelection();
        }
    }

    public static Intent getImageChooserIntent(String[] extensions) {
        return getChooserIntent("image/*", extensions);
    }

    public static Intent getVideoChooserIntent(String[] extensions) {
        return getChooserIntent("video/*", extensions);
    }

    private static Intent getChooserIntent(String type, String[] extensions) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        List<String> mimeTypes = new ArrayList<>();
        // Extensions are lower-cased and passed through MimeTypeMap. Unknown ones are dropped and
        // duplicates are kept once, so {"JPG", "jpeg", "png"} gives [image/jpeg, image/png]. If
        // none map, the extra is left out and only the wildcard type applies.
        for (String extension : extensions) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (mimeType != null && !mimeTypes.contains(mimeType)) {
                mimeTypes.add(mimeType);
            }
        }
        if (!mimeTypes.isEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        return intent;
    }

    public static Intent getImageTakerIntent(Context context, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app saves the photo to output, and the flag grants the app handling the
        // intent write access to that URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static Intent getVideoTakerIntent() {
        // Without EXTRA_OUTPUT, the capture app picks the location and returns its URI in the
        // result.
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }
}
