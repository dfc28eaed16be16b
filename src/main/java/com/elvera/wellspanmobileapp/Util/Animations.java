/*
 * Animates a view's height with a decelerating ValueAnimator. Each frame writes the animated value
 * into the layout params and requests a layout. expand makes the view visible and grows it from
 * its current height to its measured content height plus an extra amount. collapse shrinks it from
 * its current height to a given height.
 */
package com.elvera.wellspanmobileapp.Util;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class Animations {

    /**
     * The view's layout params must be MarginLayoutParams, or the cast throws, and the view must
     * have a parent view.
     */
    public static void expand(final View v, int duration, int targetHeight) {
        int prevHeight  = v.getHeight();
        v.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Measures with an exact width of the parent's width minus the horizontal margins and an
        // unspecified height, so getMeasuredHeight gives the natural wrapped content height at
        // that width.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth() - lp.leftMargin - lp.rightMargin, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // targetHeight is added on top of the content height. For example, content measured at 200
        // with a targetHeight of 20 animates from the current height up to 220.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, v.getMeasuredHeight() + targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Unlike expand, targetHeight here is the final absolute height and visibility is left
     * unchanged. Collapsing to 0 leaves the view visible at zero height.
     */
    public static void collapse(final View v, int duration, int targetHeight) {
        int prevHeight  = v.getHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(prevHeight, targetHeight);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

}
