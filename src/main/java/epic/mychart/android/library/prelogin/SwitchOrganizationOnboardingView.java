/*
 * Lays the hint full-size over a parent and tracks in a static flag whether one is on screen. show
 * sets the flag, and it clears only when the view leaves the window, for example after dismiss
 * removes it. The flag is shared across the process, so it describes a single hint at a time.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import epic.mychart.android.library.R;

/**
 * A hint laid over the server pages that they can be swiped to switch organizations; a tap
 * dismisses it. While it shows, new pages do not notify the login screen.
 */
public class SwitchOrganizationOnboardingView extends FrameLayout {

    private static boolean showing;

    public SwitchOrganizationOnboardingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.wp_switch_organization_onboarding, this, true);
        // The overlay fills its parent, so a tap anywhere dismisses it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static boolean isShowing() {
        return showing;
    }

    static void show(ViewGroup parent) {
        showing = true;
        parent.addView(new SwitchOrganizationOnboardingView(parent.getContext()),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing here rather than in dismiss resets the flag however the view gets removed.
        showing = false;
    }
}
