/*
 * Draws the sheet clipped to a circle whose radius a ValueAnimator moves between the button's
 * radius and the distance to the farthest corner of the sheet. expandFab runs the animation
 * outward and contractFab runs it inward. draw clips to revealPath while revealRadius is zero or
 * more and draws normally when it is negative. The circle's centre is the button's centre in sheet
 * coordinates, worked out again at each start. Without a button, the circle grows from the sheet's
 * centre starting at radius 0. Only one animator runs at a time.
 */
package com.obvafen.client.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Sheet that grows out of a floating action button. expandFab hides the button and reveals the
 * sheet in a circle centred on it, then tells the listener; contractFab shrinks the sheet back
 * into the button and shows the button again. The sheet is hidden whenever it is not expanded.
 */
public class SheetLayout extends FrameLayout {

    public interface OnFabAnimationEndListener {
        void onFabAnimationEnd();
    }

    /**
     * Duration in milliseconds for both expanding and contracting.
     */
    private static final int ANIMATION_DURATION = 350;

    private FloatingActionButton fab;
    private OnFabAnimationEndListener fabAnimationEndListener;
    /**
     * Kept so that a new animation can cancel one that is still running.
     */
    private Animator animator;

    /**
     * Radius of the visible circle while animating; negative when the sheet is drawn unclipped.
     */
    private float revealRadius = -1;
    /**
     * Centre of the circle in the sheet's own coordinates; set by updateRevealCenter.
     */
    private float revealCenterX;
    private float revealCenterY;
    /**
     * Reused for every frame instead of allocating a new Path in draw.
     */
    private final Path revealPath = new Path();

    public SheetLayout(Context context) {
        super(context);
        init();
    }

    public SheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A FrameLayout with no background may skip draw; clearing the flag makes the clipping in
        // draw run.
        setWillNotDraw(false);
        setVisibility(View.INVISIBLE);
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    public void setFabAnimationEndListener(OnFabAnimationEndListener listener) {
        this.fabAnimationEndListener = listener;
    }

    public void expandFab() {
        // The centre must be set before getFullRadius, which measures from it.
        updateRevealCenter();
        if (fab != null) {
            fab.setVisibility(View.INVISIBLE);
        }
        setVisibility(View.VISIBLE);
        animateReveal(getFabRadius(), getFullRadius(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Fully expanded: -1 turns clipping off, and the redraw shows the whole sheet
                // before the listener runs.
                revealRadius = -1;
                invalidate();
                if (fabAnimationEndListener != null) {
                    fabAnimationEndListener.onFabAnimationEnd();
                }
            }
        });
    }

    public void contractFab() {
        updateRevealCenter();
        animateReveal(getFullRadius(), getFabRadius(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                revealRadius = -1;
                // Hidden while the circle is at the button's size, so the button shows up where
                // the circle ended.
                setVisibility(View.INVISIBLE);
                if (fab != null) {
                    fab.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void animateReveal(float fromRadius, float toRadius, AnimatorListenerAdapter endListener) {
        if (animator != null) {
            // The running animation is dropped without its end action, which the new one replaces.
            animator.removeAllListeners();
            animator.cancel();
        }
        ValueAnimator reveal = ValueAnimator.ofFloat(fromRadius, toRadius);
        reveal.setDuration(ANIMATION_DURATION);
        reveal.setInterpolator(new AccelerateDecelerateInterpolator());
        reveal.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                revealRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        reveal.addListener(endListener);
        // Set before start so that a draw happening before the first update is already clipped to
        // the start radius.
        revealRadius = fromRadius;
        animator = reveal;
        reveal.start();
    }

    private void updateRevealCenter() {
        if (fab == null) {
            revealCenterX = getWidth() / 2f;
            revealCenterY = getHeight() / 2f;
            return;
        }
        int[] fabLocation = new int[2];
        int[] sheetLocation = new int[2];
        fab.getLocationInWindow(fabLocation);
        getLocationInWindow(sheetLocation);
        // Example: button at window (900, 1500) and 112 px wide, sheet at window (0, 200) gives
        // centre x = 900 - 0 + 56 = 956 and y = 1500 - 200 + 56 = 1356.
        revealCenterX = fabLocation[0] - sheetLocation[0] + fab.getWidth() / 2f;
        revealCenterY = fabLocation[1] - sheetLocation[1] + fab.getHeight() / 2f;
    }

    private float getFabRadius() {
        // Example: a 112 x 112 button gives a radius of 56.
        return fab == null ? 0 : Math.min(fab.getWidth(), fab.getHeight()) / 2f;
    }

    /**
     * Distance from the reveal centre to the farthest corner, so the circle covers the sheet.
     */
    private float getFullRadius() {
        // Example: a 1080 x 1920 sheet with centre (956, 1356) gives dx = max(956, 124) = 956 and
        // dy = max(1356, 564) = 1356, so the radius is about 1659.
        float dx = Math.max(revealCenterX, getWidth() - revealCenterX);
        float dy = Math.max(revealCenterY, getHeight() - revealCenterY);
        return (float) Math.hypot(dx, dy);
    }

    @Override
    public void draw(Canvas canvas) {
        if (revealRadius < 0) {
            super.draw(canvas);
            return;
        }
        // Save and restore keep the clip limited to this draw.
        int saveCount = canvas.save();
        revealPath.reset();
        revealPath.addCircle(revealCenterX, revealCenterY, revealRadius, Path.Direction.CW);
        canvas.clipPath(revealPath);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
