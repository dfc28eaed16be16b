/*
 * Keeps the protected tail of a reply box from being changed, measured from the current end of the
 * text.
 */
package epic.mychart.android.library.messages;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps the quoted original at the end of a reply from being edited: changes that reach into the
 * last protectedLength characters are refused.
 */
class QuotedTextFilter implements InputFilter {
    private final int protectedLength;

    QuotedTextFilter(int protectedLength) {
        this.protectedLength = protectedLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int quoteStart = dest.length() - protectedLength;
        // With 100 characters and 30 protected, quoteStart is 70. Deleting 65–72 or typing at 75
        // is refused by returning the replaced text unchanged. Typing at 70, just before the
        // quote, is allowed, and returning null keeps the edit.
        if (dend > quoteStart || (dstart == dend && dstart > quoteStart)) {
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
