/*
 * Keeps its own enabled flag apart from the platform's, so the button stays clickable while it
 * looks disabled.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that can look disabled while it still takes taps, so a tap can say what is missing.
 */
public class CustomButton extends AppCompatButton {
    private boolean pseudoEnabled = true;

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPseudoEnabled(boolean enabled) {
        pseudoEnabled = enabled;
        // Half opacity is the only visual signal. The platform enabled state is left unchanged, so
        // click listeners still fire and can check isPseudoEnabled.
        setAlpha(enabled ? 1f : 0.5f);
    }

    public boolean isPseudoEnabled() {
        return pseudoEnabled;
    }
}
