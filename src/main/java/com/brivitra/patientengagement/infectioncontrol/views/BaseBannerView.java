/*
 * Inflates one layout into a vertical LinearLayout, keeps references to its parts, and fills them
 * on demand. setContent fills the header, setOrg and setCustomSubtext add extras, and the show
 * methods fill and reveal the banner. Every text and button is shown only when it is given
 * non-null text, so callers hide a part by passing null. All show methods go through
 * showBannerWithProgress, which resets both buttons and tints the banner from the theme. setTheme
 * should therefore be called before the first banner is shown, or the banner falls back to light
 * grey.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.util.InfectionControlUtils;

/**
 * A status section: icon, title, subtitle and info text, an optional custom subtext view, and a
 * banner below it with a message, a progress spinner and up to two buttons.
 */
public class BaseBannerView extends LinearLayout {
    public enum BannerStyle {
        INFORMATIONAL,
        SUCCESS,
        WARNING
    }

    /**
     * Copied once from InfectionControlUtils.okColor when the class loads; later changes to
     * okColor do not reach this field.
     */
    public static int successColor = InfectionControlUtils.okColor;

    protected TextView titleView;
    protected ImageView iconView;
    protected View bannerView;

    private final TextView subtitleView, infoView, bannerTitleView, bannerMessageView, pendingIndicator;
    private final ImageView externalDataIcon;
    private final ViewGroup customSubtext;
    private final View bannerProgress;
    private final ActionButton primaryButton, secondaryButton;
    /**
     * Null until setTheme is called; bannerColor checks for that.
     */
    private IPETheme theme;

    public BaseBannerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Passing this view as the root attaches the layout's children to it, so the lookups below
        // find them.
        inflate(context, R.layout.wp_vaccine_status_banner_view, this);
        titleView = findViewById(R.id.wp_vaccine_status_title);
        iconView = findViewById(R.id.wp_vaccine_status_icon);
        subtitleView = findViewById(R.id.wp_vaccine_status_subtitle);
        infoView = findViewById(R.id.wp_vaccine_status_info);
        customSubtext = findViewById(R.id.wp_vaccine_status_custom_subtext);
        pendingIndicator = findViewById(R.id.wp_vaccine_status_pending);
        externalDataIcon = findViewById(R.id.wp_vaccine_status_external_icon);
        bannerView = findViewById(R.id.wp_vaccine_status_banner);
        bannerTitleView = findViewById(R.id.wp_vaccine_status_banner_title);
        bannerMessageView = findViewById(R.id.wp_vaccine_status_banner_message);
        bannerProgress = findViewById(R.id.wp_vaccine_status_banner_progress);
        primaryButton = findViewById(R.id.wp_vaccine_status_banner_primary);
        secondaryButton = findViewById(R.id.wp_vaccine_status_banner_secondary);
        // The secondary button's style is set only here; setButton changes just its text, listener
        // and visibility.
        secondaryButton.setStyle(ActionButton.ButtonStyle.SECONDARY);
    }

    public void setTheme(IPETheme theme) {
        this.theme = theme;
    }

    /**
     * A transparent section sits among other rows; otherwise it is drawn as its own white card.
     */
    public void setContent(String title, String subtitle, String info, int iconResId, OnClickListener clickListener, boolean useTransparentStyle) {
        setText(titleView, title);
        setText(subtitleView, subtitle);
        setText(infoView, info);
        iconView.setImageResource(iconResId);
        // A null listener leaves any listener set earlier in place rather than clearing it.
        if (clickListener != null) {
            setOnClickListener(clickListener);
        }
        setBackgroundColor(useTransparentStyle ? Color.TRANSPARENT : Color.WHITE);
    }

    public void setOrg(PEOrganizationInfo organizationInfo) {
        // Only an external organization gets the tappable icon. A null or internal one hides it,
        // so calling again with null clears an earlier icon.
        if (organizationInfo != null && organizationInfo.isExternal()) {
            externalDataIcon.setVisibility(VISIBLE);
            externalDataIcon.setOnClickListener(v -> InfectionControlUtils.showOrganizationInfoDialog(getContext(), organizationInfo));
        } else {
            externalDataIcon.setVisibility(GONE);
        }
    }

    public void setCustomSubtext(View view) {
        // Clearing first keeps at most one custom view, and each call replaces the previous one.
        customSubtext.removeAllViews();
        customSubtext.addView(view);
        customSubtext.setVisibility(VISIBLE);
    }

    public void showPendingIndicator() {
        pendingIndicator.setVisibility(VISIBLE);
    }

    public void showSimpleBanner(String message, BannerStyle style) {
        showBannerWithProgress(null, message, null, null, style, false);
    }

    public void showBanner(String title, String message, String buttonText, OnClickListener listener, BannerStyle style) {
        showBannerWithProgress(title, message, buttonText, listener, style, false);
    }

    public void showBannerWithButtons(String title, String message, String primaryText, OnClickListener primaryListener,
                                      String secondaryText, OnClickListener secondaryListener, BannerStyle style) {
        // showBannerWithProgress hides the secondary button, so it must run first and the second
        // button is set afterwards.
        showBannerWithProgress(title, message, primaryText, primaryListener, style, false);
        setButton(secondaryButton, secondaryText, secondaryListener);
    }

    public void showBannerWithProgress(String title, String message, String buttonText, OnClickListener listener, BannerStyle style, boolean showProgress) {
        setText(bannerTitleView, title);
        setText(bannerMessageView, message);
        bannerProgress.setVisibility(showProgress ? VISIBLE : GONE);
        setButton(primaryButton, buttonText, listener);
        // Resetting the secondary button keeps one from an earlier banner off this one. The tint
        // that follows calls mutate, which gives this view its own drawable state, so other views
        // sharing the background resource keep their colour. The background must be a
        // GradientDrawable for the cast to work.
        setButton(secondaryButton, null, null);
        ((GradientDrawable) bannerView.getBackground().mutate()).setColor(bannerColor(style));
        bannerView.setVisibility(VISIBLE);
    }

    public void hideBanner() {
        bannerView.setVisibility(GONE);
    }

    /**
     * For example, WARNING picks WARNING_BACKGROUND_COLOR, while INFORMATIONAL and a null style
     * both fall through to INFORMATIONAL_BACKGROUND_COLOR. Without a theme the result is always
     * light grey.
     */
    private int bannerColor(BannerStyle style) {
        IPETheme.BrandedColor color = style == BannerStyle.SUCCESS ? IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR
                : style == BannerStyle.WARNING ? IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR
                : IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR;
        return theme != null ? theme.getBrandedColor(getContext(), color) : Color.LTGRAY;
    }

    /**
     * Null text hides the button. Its listener is still replaced, so a hidden button drops any old
     * listener.
     */
    private static void setButton(ActionButton button, String text, OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(text != null ? VISIBLE : GONE);
    }

    /**
     * Null hides the view, while an empty string keeps it visible but blank.
     */
    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text != null ? VISIBLE : GONE);
    }
}
