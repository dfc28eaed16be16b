/*
 * Acts as an InputFilter: each inserted span is scanned and rewritten only when it holds a
 * surrogate, with one short toast per such edit.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;

/**
 * Keeps text to the characters the server stores: characters outside the Basic Multilingual
 * Plane (emoji and the like, written as surrogate pairs) are dropped, and the user is told.
 */
public class CharacterSetInputFilter implements InputFilter {
    private final Context context;

    public CharacterSetInputFilter(Context context) {
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isSurrogate(c)) {
                // The builder is created at the first surrogate and seeded with the characters
                // before it; until then nothing is copied. For "a", then a surrogate pair, then
                // "b", both halves of the pair are skipped and "ab" is returned.
                if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        if (kept == null) {
            // Null tells the framework to accept the source unchanged.
            return null;
        }
        Toast.makeText(context, R.string.wp_character_set_unsupported, Toast.LENGTH_SHORT).show();
        return kept.toString();
    }
}
