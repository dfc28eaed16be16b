/*
 * Draws a bottom action button as a custom view: a rounded rectangle inset by a margin inside the
 * measured area, holding centered text and an optional tinted icon, in a filled or an outlined
 * color style. One progress value from 0 to 1 drives its width, corner rounding, text alpha and
 * text and icon placement, so the button morphs between a full-width bar and a circle pinned to
 * the end side (right in left-to-right layouts, left in right-to-left). Scroll listeners on a
 * RecyclerView, ScrollView or ListView shrink it when content scrolls down past a threshold and
 * expand it at the top. Those changes animate that progress through setAnimation. updateButtonSize
 * recomputes the layout from the measured size, so bounds, text fitting and offsets only hold
 * after onMeasure; onDraw and onTouchEvent both read the resulting button bounds.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.concurrent.TimeUnit;

public class BottomButton extends View {

    /**
     * Bounds in sp for the text-fitting loop in updateButtonSize, which tries each whole size from
     * 16 down to 8.
     */
    private static final float MAX_TEXT_SIZE = 16;
    private static final float MIN_TEXT_SIZE = 8;

    /**
     * Full text as set; must stay non-null because setText and updateButtonSize read its length.
     */
    private String _text = "";
    private ObjectAnimator _currentAnimator;
    /**
     * Text actually drawn: equal to _text, or an ellipsized copy when even the smallest size is
     * too wide; rebuilt on every layout update.
     */
    private String _visibleText;
    /**
     * Target state of the last expand or shrink request, not the current progress; lets repeated
     * scroll callbacks skip restarting the animation.
     */
    private boolean _expanded;
    /**
     * 0 means fully shrunk to a circle, 1 means fully expanded; written only through setAnimation.
     */
    private float _animationProgress;

    private int _backgroundColor;
    private int _backgroundPressedColor;
    private int _backgroundDisabledColor;
    private Paint _backgroundPaint;
    private Paint _backgroundOutlinePaint;
    private TextPaint _textPaint;
    private Drawable _iconDrawable;
    /**
     * _textOffsetY is the text baseline y; _textCenterOffsetY is the vertical center of the text
     * bounds measured from that baseline, usually negative.
     */
    private float _textOffsetY;
    private float _textCenterOffsetY;
    /**
     * Icon left edge, computed in onDraw and reused by drawLoadingIndicator in the same draw pass.
     */
    private int _imageOffsetX;
    private int _iconOffsetY;
    private float _textWidth;
    /**
     * Outline corner radius, interpolated between half the button height and _buttonCornerRadius.
     */
    private float _buttonRounding;

    private int _buttonMargin;
    private int _buttonCornerRadius;
    /**
     * Desired view height: the button height resource plus one margin above and one below.
     */
    private int _buttonHeight;
    private int _iconMargin;
    private int _iconSize;

    private boolean _isRtl;

    /**
     * Rounded button area inside the view; touches count only inside it and the outline follows
     * it.
     */
    private RectF _buttonBounds;
    /**
     * Reused scratch rectangle for text measurement, so layout updates allocate no new Rect.
     */
    private Rect _textViewBounds;

    private BottomButtonStyle _style;

    private boolean _shouldShowLoadingIndicator;
    private Paint _loadingIndicatorPaint;
    /**
     * Start angle of the spinner arc in degrees; grows by 30 each frame while loading.
     */
    private float _loadingIndicatorDrawAngle;

    /**
     * Kept so a later setScrollView call can unregister it before adding a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener _onScrollChangedListener;

    /**
     * This enum specifies different button styling options
     */
    public enum BottomButtonStyle {
        /**
         * A filled button style that indicates that this is the main functionality of the screen.
         * This button uses the branded positive button color.
         */
        POSITIVE,

        /**
         * An outlined button style that indicates that this functionality is associated with this screen,
         * but is not necessarily the main focus.
         */
        SECONDARY_NEGATIVE
    }

    public BottomButton(Context context) {
        this(context, null);
    }

    public BottomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** @noinspection WeakerAccess*/
    public BottomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context, attrs);
    }

    /**
     * Stores the text with its measured width and vertical center, then re-fits the layout; text
     * must not be null. It also becomes the content description, since the view draws the label
     * itself.
     */
    public void setText(String text) {
        Rect bounds = new Rect();

        setContentDescription(text);
        _text = text;
        _textPaint.getTextBounds(_text, 0, _text.length(), bounds);
        _textWidth = bounds.width();
        _textCenterOffsetY = bounds.exactCenterY();
        updateTextOffsetY();
        updateButtonSize();
        invalidate();
    }

    public void setText(int resid) {
        setText(getContext().getString(resid));
    }

    private void updateTextOffsetY() {
        // Places the baseline so the text's visual center meets the button's: with text bounds
        // from -20 to 4 (center -8) and a button center of 50, the baseline lands at 58.
        _textOffsetY = _buttonBounds.centerY() - _textCenterOffsetY;
    }

    /**
     * Set the drawable to be drawn in the button
     *
     * @param resId Resource id for the drawable
     */
    public void setDrawable(int resId) {
        // A nonzero id must name a bitmap resource, or the cast fails; id 0 clears the icon.
        BitmapDrawable sourceDrawable = resId != 0 ? (BitmapDrawable) getResources().getDrawable(resId) : null;
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();

        // With no icon, or no theme to tint it, size and margin drop to 0 so the layout math
        // reserves no space for an icon.
        if (sourceDrawable == null || theme == null) {
            _iconDrawable = null;
            _iconSize = 0;
            _iconMargin = 0;
        } else {
            _iconSize = (int) getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);
            _iconMargin = getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
            // Scales the bitmap to a square of the image size and tints it with the positive
            // button text color.
            _iconDrawable = new BitmapDrawable(
                    getResources(),
                    Bitmap.createScaledBitmap(sourceDrawable.getBitmap(), _iconSize, _iconSize, true)
            );

            UiUtil.colorifyDrawable(_iconDrawable, theme.getBrandedColor(getContext(),
                    IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
        }
    }

    /**
     * Set the enabled state of the button.
     * If the button is enabled, it uses standard clickable styling.
     * If the button is disabled, it grays out and cannot be clicked.
     *
     * @param enabled True for enabled, False for disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the fill paint changes; the outline paint and text keep their colors.
        if (enabled) {
            _backgroundPaint.setColor(_backgroundColor);

        } else {
            _backgroundPaint.setColor(_backgroundDisabledColor);
        }
        invalidate();
    }

    @SuppressWarnings("unused")
    private void initialize(Context context, AttributeSet attrs) {
        // Layout direction comes from a resource flag rather than the view's own layout direction.
        _isRtl = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        this._buttonMargin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin);
        this._buttonCornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_button_corner_radius);
        this._buttonHeight =
                context.getResources().getDimensionPixelOffset(R.dimen.wp_general_bottom_button_height) + _buttonMargin * 2;
        _iconMargin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
        _iconSize = (int) getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);
        _buttonBounds = new RectF();
        _textViewBounds = new Rect();

        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        // Without a theme all three colors stay 0, which is fully transparent.
        if (theme != null) {
            _backgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
            _backgroundPressedColor = _backgroundColor;
            _backgroundDisabledColor = ContextCompat.getColor(context, R.color.wp_DisabledButtonColor);
        }

        _backgroundPaint = new Paint();
        _backgroundPaint.setColor(_backgroundColor);
        _backgroundPaint.setAntiAlias(true);

        _backgroundOutlinePaint = new Paint();
        _backgroundOutlinePaint.setColor(_backgroundColor);
        _backgroundOutlinePaint.setAntiAlias(true);
        _backgroundOutlinePaint.setStyle(Paint.Style.STROKE);
        // The stroke is centered on the view's edges, so only its inner half falls inside the
        // view, and clipping to the outline trims it further.
        _backgroundOutlinePaint.setStrokeWidth(UiUtil.convertDPtoPX(getContext(), 20));

        // Must exist before setStyle and setText below, which both use this paint; the fitting
        // loop later overwrites its size.
        _textPaint = getPaintFromTextStyle(getContext(), R.style.WP_Text_Button_Big);

        // These are the default paint settings for the loading indicator
        _loadingIndicatorPaint = new Paint();
        _loadingIndicatorPaint.setAntiAlias(true);
        _loadingIndicatorPaint.setStyle(Paint.Style.STROKE);
        _loadingIndicatorPaint.setStrokeJoin(Paint.Join.ROUND);
        _loadingIndicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        _loadingIndicatorPaint.setStrokeWidth(10);
        _loadingIndicatorPaint.setPathEffect(new CornerPathEffect(50));

        if (theme != null) {
            _loadingIndicatorPaint.setColor(theme.getBrandedColor(getContext(),
                    IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));
        }

        // Set the button style, which will also set the background and text colors
        setStyle(BottomButtonStyle.POSITIVE);

        // The outline, and through setClipToOutline all drawing, follows _buttonBounds and
        // _buttonRounding, so invalidateOutline must run whenever they change.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Set the view outline as a rounded rectangle that lines up with the button bounds
                outline.setRoundRect((int) _buttonBounds.left, (int) _buttonBounds.top,
                        (int) _buttonBounds.right, (int) _buttonBounds.bottom, _buttonRounding);
            }
        });
        setClipToOutline(true);

        // Use the cardview_default_elevation as the elevation of this view
        setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));

        if (attrs != null) {
            // Reads android:src as a raw resource id; 0 when absent, which makes setDrawable clear
            // the icon.
            int drawableResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = a.getText(0);
            a.recycle();
            if (text != null) {
                setText(text.toString());
            }
            setDrawable(drawableResId);
        }

        // Starts expanded without invalidating, since the view is not laid out yet; this call also
        // fills _visibleText, which onDraw needs to be non-null.
        _expanded = true;
        setAnimation(1.0f, false);
    }

    /**
     * This method sets the style of the button.
     *
     * @param style    Which style to set the button to
     */
    public void setStyle(BottomButtonStyle style) {
        // The style is always stored, but colors change only when a theme is available. The fill
        // color set here replaces a disabled color from setEnabled.
        _style = style;

        // Get the theme in order to get the correct branded colors
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();

        if (theme != null) {

            switch (style) {
                case POSITIVE:
                    _backgroundColor = theme.getBrandedColor(getContext(),
                            IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);

                    _textPaint.setColor(theme.getBrandedColor(getContext(),
                            IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR));

                    _backgroundPaint.setColor(_backgroundColor);
                    _backgroundOutlinePaint.setColor(_backgroundColor);
                    break;
                // The outlined style uses one color for text and border; onDraw never draws its
                // fill paint.
                case SECONDARY_NEGATIVE:
                    _backgroundColor = theme.getBrandedColor(getContext(),
                            IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR);

                    _textPaint.setColor(_backgroundColor);

                    _backgroundPaint.setColor(_backgroundColor);
                    _backgroundOutlinePaint.setColor(_backgroundColor);
                    break;
            }
        }

        invalidate();
    }

    /**
     * Builds a paint from a text appearance style's size, style and color, falling back to 0,
     * normal and black when an attribute is missing.
     */
    private static TextPaint getPaintFromTextStyle(Context ctx, int style) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);

        TypedArray textAttributes = ctx.obtainStyledAttributes(style, new int[]{
                android.R.attr.textSize, // attr 0
                android.R.attr.textStyle, // attr 1
                android.R.attr.textColor // attr 2
        });

        paint.setTextSize(textAttributes.getDimensionPixelSize(0, 0));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, textAttributes.getInt(1, Typeface.NORMAL)));
        paint.setColor(textAttributes.getColor(2, Color.BLACK));
        textAttributes.recycle();
        return paint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions ask for the button height, so under wrap_content the view is square
        // unless the parent limits it; exact specs take the spec size.
        int width = resolveSizeAndState(_buttonHeight, widthMeasureSpec, 1);
        int height = resolveSizeAndState(_buttonHeight, heightMeasureSpec, 1);
        setMeasuredDimension(width, height);
        // Must follow setMeasuredDimension, because updateButtonSize reads the measured size just
        // set.
        updateButtonSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The filled style paints the whole view; clipping to the outline leaves only the rounded
        // button area visible.
        if (_style == BottomButtonStyle.POSITIVE) {
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), _backgroundPaint);

        } else if (_style == BottomButtonStyle.SECONDARY_NEGATIVE) {
            // Outlined buttons have a white background
            canvas.drawColor(Color.WHITE);

            // Draw the rounded outline border around the button background
            canvas.drawRoundRect(0, 0,
                    getMeasuredWidth(), getMeasuredHeight(), _buttonCornerRadius, _buttonCornerRadius, _backgroundOutlinePaint);
        }

        int textOffsetX;

        // Content width is the icon plus its margin scaled by progress, plus the text width,
        // centered in the button. With left 16, width 368, icon 24, margin 8, text 100 and
        // progress 1, content starts at 134.
        if (_isRtl) {
            //x offset when rtl is based of measured text width since image and text coexist.
            textOffsetX = (int) (_buttonBounds.left + (((_buttonBounds.width() -
                            ((_iconSize + _iconMargin) * _animationProgress + _textWidth)) / 2.0f)));

            //x offset when rtl is base off a measured text width since both text and image centered.
            _imageOffsetX = (int) (_buttonBounds.left + ((_buttonBounds.width() -
                    (_iconSize + (_iconMargin + _textWidth) * _animationProgress)) / 2.0f));
            // In right-to-left the text comes first and the icon follows it, here at 134 + 108 =
            // 242.
            _imageOffsetX = (int) (_imageOffsetX + (_textWidth + _iconMargin) * _animationProgress);
        } else {
            // In left-to-right the icon comes first, so the text moves right by icon plus margin:
            // 134 + 32 = 166, with the icon at 134. At progress 0 the icon sits centered alone.
            textOffsetX = (int) ((int) (_buttonBounds.left + (((_buttonBounds.width() -
                            ((_iconSize + _iconMargin) * _animationProgress + _textWidth)) / 2.0f))) +
                    (_iconSize + _iconMargin) * _animationProgress);

            _imageOffsetX = (int) (_buttonBounds.left + (_buttonBounds.width() -
                    (_iconSize + (_iconMargin + _textWidth) * _animationProgress)) / 2.0f);
        }

        // Text is drawn in every state; once shrunk its alpha is 0, and while loading it stays
        // beside the spinner.
        canvas.drawText(_visibleText, textOffsetX, _textOffsetY, _textPaint);

        // The spinner takes the icon's place and position.
        if (_shouldShowLoadingIndicator) {
            drawLoadingIndicator(canvas);
        } else {
            if (_iconDrawable != null) {
                _iconDrawable.setBounds(_imageOffsetX, _iconOffsetY, _imageOffsetX + _iconSize, _iconOffsetY + _iconSize);
                _iconDrawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Disabled buttons, including while loading, ignore all touches.
        if(!isEnabled()) {
            // If this button is disabled, do not handle touch events
            return false;
        }
        else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // A press in the margin around the button is not consumed, so the rest of that gesture
            // is not delivered here.
            if (!_buttonBounds.contains(e.getX(), e.getY())) {
                return false;
            }

            _backgroundPaint.setColor(_backgroundPressedColor);
            invalidate();
            return true;
        }
        else if (e.getAction() == MotionEvent.ACTION_UP) {
            boolean handled = false;

            // Clicks only when released inside the button; a release outside just restores the
            // color.
            if (_buttonBounds.contains(e.getX(), e.getY())) {
                handled = true;

                playSoundEffect(SoundEffectConstants.CLICK);
                callOnClick();
            }

            _backgroundPaint.setColor(_backgroundColor);
            invalidate();
            return handled;
        }
        else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
            _backgroundPaint.setColor(_backgroundColor);
            invalidate();
            return true;
        }

        // Move and other actions are reported as not handled.
        return false;
    }

    /**
     * Animates from the current progress, so reversing mid-animation continues from where the
     * button is instead of jumping.
     */
    public void expandButton() {
        if (_expanded) {
            return;
        }

        _expanded = true;
        doAnimation(_animationProgress, 1.0f);
    }

    public void shrinkButton() {
        if (!_expanded) {
            return;
        }

        _expanded = false;
        doAnimation(_animationProgress, 0.0f);
    }

    private void doAnimation(float from, float to) {
        if (from == to) {
            return;
        }

        // Only one animator may run; a cancelled one would otherwise keep writing progress.
        if (_currentAnimator != null && _currentAnimator.isRunning()) {
            _currentAnimator.cancel();
        }

        // The property name "animation" is looked up by name as a public setAnimation(float)
        // setter, so renaming setAnimation or changing its parameter type stops the animation from
        // updating the button.
        _currentAnimator = ObjectAnimator.ofFloat(this, "animation",
                from, to);
        _currentAnimator.setDuration(300);
        _currentAnimator.setStartDelay(50);
        _currentAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        _currentAnimator.start();
    }

    /**
     * Public target of the ObjectAnimator; each frame redraws and refreshes the outline.
     */
    public void setAnimation(float progress) {
        setAnimation(progress, true);
    }

    private void setAnimation(float progress, boolean doInvalidate) {
        _animationProgress = progress;
        // Text fades with progress: 0.5 gives alpha 127, and 0 hides it once shrunk.
        _textPaint.setAlpha((int) (progress * 255f));
        updateButtonSize();
        if (doInvalidate) {
            invalidate();
            // Needed because the outline provider reads the bounds and rounding just recomputed.
            invalidateOutline();
        }
    }

    private void updateButtonSize() {
        // Before the first measure both sizes are 0, so results only hold once onMeasure calls
        // this again.
        int height = getMeasuredHeight();
        int maxWidth = getMeasuredWidth();

        // The shrunk width equals the inner button height, giving a square. With height 100,
        // margin 16 and view width 400, width runs from 68 at progress 0 to 368 at 1, and is 218
        // at 0.5.
        int minWidth = height - _buttonMargin * 2;
        int width = (int) (minWidth + _animationProgress * ((float) maxWidth - _buttonMargin * 2 - minWidth));

        float buttonLeft;
        float buttonRight;

        // The button is pinned to the end side: in left-to-right its right edge stays at 384, and
        // at progress 0.5 its left edge is 400 - (218 + 16) = 166.
        if (_isRtl) {
            buttonLeft = _buttonMargin;
            buttonRight = _buttonMargin + width;
        } else {
            buttonRight = maxWidth - _buttonMargin;
            buttonLeft = maxWidth - (width + _buttonMargin);
        }

        _buttonBounds.set(buttonLeft, _buttonMargin, buttonRight, height - _buttonMargin);

        // Fully rounded when shrunk, corner radius when expanded
        int halfHeight = minWidth / 2;
        // At progress 0 the radius is half of 68, so 34, turning the square into a circle.
        _buttonRounding = halfHeight + _animationProgress * (_buttonCornerRadius - halfHeight);

        // Width left for the text once the icon, icon margin and button margins are taken away
        float maxTextWidth = _buttonBounds.width() - _iconSize - _iconMargin - _buttonMargin * 2;

        float textSize = MAX_TEXT_SIZE;
        float newTextSize;
        _visibleText = _text;
        // Tries 16 sp, then 15, down to 8 sp, stopping at the first size that fits; the paint
        // keeps the last size tried. Empty text has width 0 and fits at 16 sp.
        do {
            // Compute bounds and sizes for text and icon
            newTextSize = textSize;

            _textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, newTextSize,
                    getResources().getDisplayMetrics()));
            _textPaint.getTextBounds(_text, 0, _text.length(), _textViewBounds);

            _textWidth = _textViewBounds.width();
            textSize--;
        } while (_textWidth > maxTextWidth && textSize >= MIN_TEXT_SIZE);

        // Still too wide at 8 sp: ellipsize at that size and treat the text as exactly filling the
        // space for centering.
        if (_textWidth > maxTextWidth) {
            // Ellipsize the text
            _visibleText = TextUtils.ellipsize(_text, _textPaint, maxTextWidth, TextUtils.TruncateAt.END)
                    .toString();
            _textWidth = maxTextWidth;
        }

        _textCenterOffsetY = _textViewBounds.exactCenterY();
        _iconOffsetY = (int) (_buttonBounds.centerY() - _iconSize / 2);

        updateTextOffsetY();
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Skipped when TalkBack is on, so the button stays expanded for screen reader users. Each
        // call adds another listener and none is removed.
        if (!AccessibilityUtil.isTalkBackEnabled(getContext()) && recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @SuppressWarnings("NullableProblems")
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Uses the recycler's own dy and its total scroll offset.
                    onViewScrolled(dy, recyclerView.computeVerticalScrollOffset());
                }
            });
        }
    }

    public void setScrollView(final ScrollView scrollView) {

        if (!AccessibilityUtil.isTalkBackEnabled(getContext()) && scrollView != null) {
            // Unregisters the stored listener from this scroll view's observer before adding the
            // new one.
            if (_onScrollChangedListener != null) {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(_onScrollChangedListener);
            }

            _onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // The scroll position is passed as both delta and offset, so any position
                    // below the top counts as scrolling down.
                    onViewScrolled(scrollView.getScrollY(), scrollView.getScrollY());
                }
            };
            scrollView.getViewTreeObserver().addOnScrollChangedListener(_onScrollChangedListener);
        }
    }

    private void onViewScrolled(int dy, int scrollOffset) {
        // Expands only at the very top; scrolling up elsewhere leaves it shrunk. Shrinks only when
        // moving down past the threshold dimension, so small scrolls near the top keep it
        // expanded.
        if (scrollOffset == 0) {
            expandButton();
        } else if (dy > 0 && scrollOffset > getResources().getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold)) {
            shrinkButton();
        }
    }

    /**
     * Draws and animates a spinning arc
     *
     * @param canvas Canvas on which to draw the arc
     */
    private void drawLoadingIndicator(Canvas canvas) {
        // Draws a 240 degree arc in the icon's square, shifted 8 px left, starting 30 degrees
        // further on each frame.
        _loadingIndicatorDrawAngle += 30;
        RectF oval = new RectF(_imageOffsetX - 8, _iconOffsetY, _imageOffsetX + _iconSize - 8, _iconOffsetY
                + _iconSize);
        canvas.drawArc(oval, _loadingIndicatorDrawAngle, 240, false, _loadingIndicatorPaint);
        try {
            // Pauses the drawing thread 50 ms, then invalidates to request the next frame, so the
            // spinner keeps redrawing for as long as loading is shown.
            TimeUnit.MILLISECONDS.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        invalidate();
    }

    /**
     * Show a loading indicator instead of the drawable image.
     */
    public void showLoading() {
        _shouldShowLoadingIndicator = true;
        // Disabling both blocks touches and swaps in the disabled fill color.
        setEnabled(false);  // Disable the button while the loading indicator is showing
        invalidate();
    }

    /**
     * Hides the loading indicator if it is showing.
     */
    public void hideLoading() {
        _shouldShowLoadingIndicator = false;
        // Always re-enables, whatever the enabled state was before showLoading.
        setEnabled(true);   // Re-enable the button once the loading indicator hides
        invalidate();
    }

    /**
     * Replaces any scroll listener already on the list, since a ListView holds only one; the cell
     * height lets the listener estimate scroll position.
     */
    @Deprecated
    public void setListView(final ListView listView, int approxCellHeight) {
        if (!AccessibilityUtil.isTalkBackEnabled(getContext()) && listView != null) {
            listView.setOnScrollListener(new ListViewScrollListener(approxCellHeight));
        }
    }

    /**
     * Behaves the same as setListView.
     */
    @Deprecated
    public void setGrowableListView(final ListView listView, int approxCellHeight) {
        if (!AccessibilityUtil.isTalkBackEnabled(getContext()) && listView != null) {
            listView.setOnScrollListener(new ListViewScrollListener(approxCellHeight));
        }
    }

    /**
     * Estimates the scroll offset as the first visible item index times the cell height, so it
     * changes only when the first visible item changes.
     */
    private class ListViewScrollListener implements AbsListView.OnScrollListener {
        private int _lastY;
        private int _approxCellHeight;

        ListViewScrollListener(int approxCellHeight) {
            _approxCellHeight = approxCellHeight;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            //noop
        }

        @Override
        public void onScroll(AbsListView listView, int firstItem, int visibleCount, int itemCount) {
            // With cell height 100, moving from item 2 to 3 gives offset 300 and delta 100;
            // returning to item 0 gives offset 0, which expands the button. _lastY starts at 0.
            int currentY = firstItem * _approxCellHeight;
            onViewScrolled(currentY - _lastY, currentY);
            _lastY = currentY;
        }
    }
}
