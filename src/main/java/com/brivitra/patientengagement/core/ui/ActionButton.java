/*
 * Draws a rounded button whose colors come from the signed-in organization's theme, with one style
 * chosen from a fixed set. setStyle stores the style, sets the text color and sets the color of a
 * shared paint. onDraw then paints a base rounded rectangle, draws the shared paint filled or as
 * an outline depending on the stored style, and draws the text last. init runs from every
 * constructor and applies PRIMARY, so a freshly built button is already styled.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A custom view that will, based on the given context's Theme, draw a button to match the specifications.
 */
public class ActionButton extends TextView {

    public enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        TERTIARY,
        THEMELESS_BLUE,
        NEUTRAL_PRIMARY,
        NEUTRAL_TERTIARY, // Neutral secondary button
        NEGATIVE_SECONDARY,
        DISABLED
    }

    /**
     * Read by onDraw to choose the base paint and whether the shared paint fills or strokes; set
     * only through setStyle.
     */
    private ButtonStyle _style;
    private int _roundedCorner;
    /**
     * Shared across styles; setStyle changes only its color and onDraw changes its fill or stroke
     * mode on each draw.
     */
    private Paint _backgroundPaint;
    private Paint _clearBackgroundPaint;
    private Paint _whiteBackgroundPaint;
    private int _strokeWidth;

    public ActionButton(Context context) {
        super(context);
        init();
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        _backgroundPaint = new Paint();
        _backgroundPaint.setAntiAlias(true);
        // Outline thickness of 2 dp and corner radius of 4 dp, converted to pixels once because
        // onDraw needs pixel values.
        _strokeWidth = (int)(UiUtil.convertDPtoPX(getContext(), 2));
        _roundedCorner = (int)UiUtil.convertDPtoPX(getContext(), 4);

        _whiteBackgroundPaint = new Paint();
        _whiteBackgroundPaint.setColor(getResources().getColor(R.color.wp_White));
        _whiteBackgroundPaint.setAntiAlias(true);
        _whiteBackgroundPaint.setStyle(Paint.Style.FILL);

        _clearBackgroundPaint = new Paint();
        _clearBackgroundPaint.setColor(getResources().getColor(R.color.wp_Clear));
        _clearBackgroundPaint.setAntiAlias(true);
        _clearBackgroundPaint.setStyle(Paint.Style.FILL);

        // Gives every new button the PRIMARY look before any caller picks another style.
        setStyle(ButtonStyle.PRIMARY);

    }

    public void setStyle(ButtonStyle style) {
        _style = style;
        // Clears the view background so that only the shapes drawn in onDraw show behind the text.
        setBackground(null); // the button draws its own background in onDraw

        // Not themed
        if (style == ButtonStyle.THEMELESS_BLUE) {
            // Fixed color that ignores the organization theme, so this style still gets colors
            // when no organization is available.
            _backgroundPaint.setColor(Color.parseColor("#0091ea"));
            setTextColor(Color.parseColor("#0091ea"));
            _backgroundPaint.setAntiAlias(true);
        }

        // All others, setup their theme-based colors and outlines
        else if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null) {
            // When no context or organization exists, none of the branches run and the paint and
            // text keep the colors from the previous call.
            IPETheme theme = ContextProvider.get().getContext().getOrganization().getTheme();

            switch (style) {

                /**
                 * Filled with the positive button color, default button style
                 */
                case PRIMARY:
                    _backgroundPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                    setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
                    break;

                /**
                 * Outlined, with text in the positive button color
                 */
                case SECONDARY:
                    _backgroundPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                    setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                    break;

                /**
                 * Outlined, with text in the neutral button color
                 */
                case TERTIARY:
                    _backgroundPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR));
                    setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR));
                    break;

                /**
                 * Neutral controls
                 */
                case NEUTRAL_PRIMARY:
                    _backgroundPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR));
                    setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR));
                    break;

                // The shared paint is set to the clear color, so this style shows no visible fill
                // behind its themed text.
                case NEUTRAL_TERTIARY: // Neutral secondary button
                    _backgroundPaint.setColor(getResources().getColor(R.color.wp_Clear));
                    setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR));
                    break;

                case NEGATIVE_SECONDARY:
                    _backgroundPaint.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                    setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                    break;

                case DISABLED:
                    // Uses app resource colors rather than theme colors, so disabled buttons look
                    // the same for every organization.
                    _backgroundPaint.setColor(getResources().getColor(R.color.wp_DisabledButtonColor));
                    setTextColor(getResources().getColor(R.color.wp_DisabledButtonTextColor));
                    break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Base background: clear for neutral tertiary, white otherwise.
        if (_style == ButtonStyle.NEUTRAL_TERTIARY) {
            canvas.drawRoundRect(0, 0, this.getWidth(), this.getHeight(), _roundedCorner, _roundedCorner, _clearBackgroundPaint);
        } else {
            canvas.drawRoundRect(0, 0, this.getWidth(), this.getHeight(), _roundedCorner, _roundedCorner, _whiteBackgroundPaint);

        }

        // PRIMARY, NEUTRAL_PRIMARY, NEUTRAL_TERTIARY and DISABLED are filled; SECONDARY, TERTIARY,
        // THEMELESS_BLUE and NEGATIVE_SECONDARY fall to default and get an outline.
        switch (_style) {
            case PRIMARY:
            case NEUTRAL_PRIMARY:
            case NEUTRAL_TERTIARY:
            case DISABLED:
                // The mode is set on every draw because the same paint may have been switched to
                // STROKE for an earlier style.
                _backgroundPaint.setStyle(Paint.Style.FILL);
                break;

            default:
                _backgroundPaint.setStyle(Paint.Style.STROKE);
                _backgroundPaint.setStrokeWidth(_strokeWidth);

        }

        canvas.drawRoundRect(0, 0, this.getWidth(), this.getHeight(), _roundedCorner, _roundedCorner, _backgroundPaint);
        // Called last so the text lands on top of the base and the fill or outline.
        super.onDraw(canvas);
    }

}
