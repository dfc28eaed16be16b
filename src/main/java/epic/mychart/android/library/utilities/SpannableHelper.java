/*
 * Display helpers for text and images: a bold span, hex colour parsing, a person avatar bitmap and
 * a format string filled with styled pieces. Each method stands alone and shares no state.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import java.util.Locale;

public final class SpannableHelper {
    private SpannableHelper() {
    }

    /**
     * The account id in bold, for display.
     */
    public static CharSequence formatAccountId(String accountId) {
        // Null becomes an empty string, so the bold span covers 0..0.
        SpannableString text = new SpannableString(accountId == null ? "" : accountId);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Reads a colour written as hex with or without '#': "rrggbb" gets full alpha, "aarrggbb" keeps it.
     */
    public static int parseColor(String value) {
        String hex = value.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // Parsing as a long lets eight digits with a high alpha, such as "FF0000FF", fit before
        // the cast, where an int parse would overflow. Non-hex text throws NumberFormatException.
        long parsed = Long.parseLong(hex, 16);
        // Six digits or fewer get opaque alpha: "#3366CC" becomes 0x3366CC | 0xFF000000 =
        // 0xFF3366CC. A three-digit "FFF" is read as 0x000FFF and is not expanded. With eight
        // digits, the cast keeps the low 32 bits, alpha included.
        if (hex.length() <= 6) {
            parsed |= 0xFF000000L;
        }
        return (int) parsed;
    }

    /**
     * A square picture of a person: the photo scaled to size, or without one, the person's colour
     * with the initial of the name.
     */
    public static Bitmap createPersonBitmap(Context context, Bitmap photo, int color, String name, int size) {
        if (photo != null) {
            // The photo is scaled to size by size without cropping, so a photo that is not square
            // loses its proportions.
            return Bitmap.createScaledBitmap(photo, size, size, true);
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The circle fills the square. The corners stay transparent because a new ARGB_8888 bitmap
        // starts fully transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (name != null && !name.trim().isEmpty()) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            String initial = name.trim().substring(0, 1).toUpperCase(Locale.getDefault());
            // Ascent is negative, so subtracting half of descent + ascent lowers the baseline
            // enough to centre the letter on the circle's middle.
            canvas.drawText(initial, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bitmap;
    }

    /**
     * Fills the format resource's %1$s, %2$s, ... with the texts, each given the styles at its
     * index (null: none).
     */
    public static CharSequence buildStyledString(Context context, String[] texts, int formatResId, CharacterStyle[][] styles) {
        SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(formatResId));
        for (int i = 0; i < texts.length; i++) {
            String placeholder = "%" + (i + 1) + "$s";
            // The search runs on the current text, after earlier replacements. Only the first
            // occurrence of each placeholder is replaced, and a missing placeholder skips that
            // text and its styles.
            int start = builder.toString().indexOf(placeholder);
            if (start < 0) {
                continue;
            }
            // Replacing shifts the text that follows, which is why start is looked up again on
            // every pass.
            builder.replace(start, start + placeholder.length(), texts[i]);
            if (styles != null && i < styles.length && styles[i] != null) {
                for (CharacterStyle style : styles[i]) {
                    // CharacterStyle.wrap gives a new span object each time, so one style object
                    // can style several texts. Setting the same instance twice would move it
                    // instead.
                    builder.setSpan(CharacterStyle.wrap(style), start, start + texts[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return builder;
    }
}
