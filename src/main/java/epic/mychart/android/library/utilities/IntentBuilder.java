/*
 * Builds a plain view intent for a URI, with an optional MIME type.
 */
package epic.mychart.android.library.utilities;

import android.content.Intent;
import android.net.Uri;

public class IntentBuilder {

    /**
     * A view intent for the URI (mailto:, tel:, sms: or any other scheme), with the MIME type
     * when one is given.
     */
    public static Intent buildIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Setting the data alone clears the type, and setting the type alone clears the data, so
        // both go in one setDataAndType call when a MIME type is given.
        if (mimeType == null) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mimeType);
        }
        return intent;
    }
}
