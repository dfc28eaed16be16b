/*
 * Builds a view intent carrying the file's URI and MIME type, granting read permission so the
 * receiving app can open a content URI it does not own.
 */
package epic.mychart.android.library.utilities;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents that hand a file to another app.
 */
public class FileIntents {
    public static Intent getViewIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
