/*
 * Limits how long a text box can grow. Text that an edit replaces counts as freed space, and the
 * given message shows as a toast whenever input is cut.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Caps a text box at a number of characters; input past the cap is cut and the message is shown.
 */
public class TextLengthInputFilter implements InputFilter {
    private final Context context;
    private final int maxLength;
    private final String message;

    public TextLengthInputFilter(Context context, int maxLength, String message) {
        this.context = context;
        this.maxLength = maxLength;
        this.message = message;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Example: with a cap of 10 and 8 characters, replacing 2 of them leaves room 4, so
        // pasting 6 characters keeps the first 4. When room is 0 or less, nothing is inserted.
        int room = maxLength - (dest.length() - (dend - dstart));
        if (room >= end - start) {
            return null;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return room <= 0 ? "" : source.subSequence(start, start + room);
    }
}
