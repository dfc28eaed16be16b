/*
 * Card view showing an icon, a title and a subtext inside a rounded banner layout that it inflates
 * into itself. Callers set the text and icon through setBannerText or setSubtext, and can then
 * recolor it, resize it or hide the title. All setters depend on the child views that every
 * constructor looks up through initViews, so they cannot be used before construction finishes.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;

public class BannerCardView extends LinearLayout {
    private LinearLayout bannerRoot;
    private ImageView iconView;
    private TextView titleView;
    private TextView subtextView;

    public BannerCardView(Context context) {
        super(context);
        initViews();
    }

    public BannerCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BannerCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates wp_banner_card with this view as parent, so the layout's contents become children
     * of this LinearLayout. Each setter uses the four references found here.
     */
    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.wp_banner_card, this);
        bannerRoot = root.findViewById(R.id.wp_banner_root);
        iconView = root.findViewById(R.id.wp_banner_icon);
        titleView = root.findViewById(R.id.wp_banner_title);
        subtextView = root.findViewById(R.id.wp_banner_subtext);
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    public void setupIconAx(String ax) {
        iconView.setContentDescription(ax);
    }

    /**
     * The title color always applies. The background is mutated first so that recoloring does not
     * change other views sharing the same drawable state. A background that is not a
     * GradientDrawable keeps its color.
     */
    public void setBannerColors(@ColorInt int backgroundColor, @ColorInt int titleColor) {
        titleView.setTextColor(titleColor);
        Drawable background = bannerRoot.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable drawableBackground = (GradientDrawable)background.mutate();
            drawableBackground.setColor(backgroundColor);
        }
    }

    /**
     * The icon is replaced together with the subtext, so passing a null drawable clears the icon.
     */
    public void setSubtext(String text, Drawable icon) {
        subtextView.setText(text);
        iconView.setImageDrawable(icon);
    }

    /**
     * Sets the title and then delegates the subtext and icon to setSubtext.
     */
    public void setBannerText(String bannerTitle, String subtext, Drawable icon) {
        titleView.setText(bannerTitle);
        setSubtext(subtext, icon);
    }

    /**
     * Small uses 13 sp title, 11 sp subtext and a 24 dp icon. Normal, and any other value through
     * the default branch, uses 16 sp, 13 sp and 30 dp.
     */
    public void setBannerSize(BannerSize bannerSize) {
        int imageSizeInDP;
        float titleSize;
        float subtextSize;

        switch(bannerSize) {
            case Small:
                titleSize = 13.0F;
                subtextSize = 11.0F;
                imageSizeInDP = 24;
                break;
            case Normal:
            default:
                titleSize = 16.0F;
                subtextSize = 13.0F;
                imageSizeInDP = 30;
                break;
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        subtextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtextSize);

        // The dp size is converted to pixels and rounded. The icon's existing layout params from
        // inflation are then edited in place for both width and height.
        int px = Math.round(UiUtil.convertDPtoPX(getContext(), imageSizeInDP));
        iconView.getLayoutParams().height = px;
        iconView.getLayoutParams().width = px;
    }

    public enum BannerSize {
        Small,
        Normal
    }
}
