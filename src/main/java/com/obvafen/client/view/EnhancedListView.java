/*
 * Both touch entry points pass every event to handleSwipe, a per-gesture state machine:
 * ACTION_DOWN records the row under the finger, ACTION_MOVE locks the gesture either to vertical
 * scrolling or to a sideways drag of that row, and ACTION_UP slides the row out or back. A
 * dismissal chains two animations: slideOut moves the swiped view off screen, then collapse
 * shrinks the row and only then calls the dismiss callback. While dismissAnimating is set,
 * handleSwipe leaves every event to ListView, so only one row is dismissed at a time.
 */
package com.obvafen.client.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView whose rows can be swiped away. Once enableSwipeToDismiss is called, a row dragged
 * sideways past half the list width (or flung sideways) slides out, its height collapses, and the
 * OnDismissCallback gets the row's adapter position, not counting header views. Headers and
 * footers cannot be swiped.
 */
public class EnhancedListView extends ListView {

    public interface OnDismissCallback {
        /**
         * Remove the item at position from the adapter here. Return an Undoable to offer an undo,
         * or null.
         */
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    /**
     * Directions a row may be swiped in: START towards the left edge, END towards the right.
     */
    public enum SwipeDirection {
        BOTH, START, END
    }

    /**
     * What onDismiss may hand back to take a dismissal back. This list shows no undo control, so
     * its callbacks return null.
     */
    public static abstract class Undoable {
    }

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private OnDismissCallback dismissCallback;
    private boolean swipeEnabled;
    private SwipeDirection swipeDirection = SwipeDirection.BOTH;
    /**
     * 0 means no inner swiping layout, so startTracking skips findViewById and moves the whole
     * row.
     */
    private int swipingLayoutId;

    /**
     * Per-gesture state, set on ACTION_DOWN and cleared by resetTracking; swipeView stays null
     * when the touch missed a swipeable row.
     */
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean swipeBlocked;
    private boolean dismissAnimating;
    private int downPosition = INVALID_POSITION;
    private View downRow;
    private View swipeView;
    private VelocityTracker velocityTracker;

    public EnhancedListView(Context context) {
        this(context, null);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public EnhancedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Sixteen times the system threshold, so only a fast sideways fling dismisses a row
        // dragged less than half the width.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setDismissCallback(OnDismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    /**
     * The dismiss callback must be set first.
     */
    public void enableSwipeToDismiss() {
        // The callback is checked only here; collapse later calls it with no null check.
        if (dismissCallback == null) {
            throw new IllegalStateException("Set a dismiss callback before enabling swipe to dismiss.");
        }
        swipeEnabled = true;
    }

    public void setSwipeDirection(SwipeDirection swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    /**
     * Id of the view inside each row that moves with the finger; rows without it move whole.
     */
    public void setSwipingLayout(int swipingLayoutId) {
        this.swipingLayoutId = swipingLayoutId;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claiming the event here takes the gesture away from the row's own children once a swipe
        // has begun.
        if (handleSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (handleSwipe(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Tracks a sideways swipe; true while the gesture belongs to the swipe.
     */
    private boolean handleSwipe(MotionEvent ev) {
        if (!swipeEnabled || dismissAnimating) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false lets ListView start its normal press and scroll handling; a
                // later move can still turn the gesture into a swipe.
                startTracking(ev);
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (swipeView == null || velocityTracker == null || swipeBlocked) {
                    return false;
                }
                velocityTracker.addMovement(ev);
                float deltaX = ev.getX() - downX;
                float deltaY = ev.getY() - downY;
                if (!swiping) {
                    if (Math.abs(deltaY) > touchSlop) {
                        // The list is scrolling; this gesture never becomes a swipe.
                        swipeBlocked = true;
                        return false;
                    }
                    // Example: with touchSlop 16, deltaX 30 and deltaY 10 pass both tests (10 <
                    // 15), so the swipe starts; deltaY 20 would already have blocked it above.
                    if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2
                            && isDirectionAllowed(deltaX)) {
                        swiping = true;
                        // Parents are kept from taking the gesture, and a copied ACTION_CANCEL
                        // ends ListView's own press and scroll tracking so the touched row is not
                        // clicked.
                        requestDisallowInterceptTouchEvent(true);
                        MotionEvent cancelEvent = MotionEvent.obtain(ev);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                }
                if (swiping) {
                    // If the finger crosses back past the down point into a forbidden direction,
                    // the row rests at 0 instead of moving that way.
                    float offset = isDirectionAllowed(deltaX) ? deltaX : 0;
                    swipeView.setTranslationX(offset);
                    // Alpha fades linearly and is clamped: width 1000, offset 250 gives 0.5,
                    // offset 600 gives 0.
                    swipeView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(offset) / getWidth())));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (!swiping) {
                    resetTracking();
                    return false;
                }
                velocityTracker.addMovement(ev);
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float deltaX = ev.getX() - downX;
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                boolean dismiss = false;
                boolean toRight = deltaX > 0;
                // Distance decides first: width 1000 and deltaX -600 dismiss leftwards whatever
                // the speed.
                if (Math.abs(deltaX) > getWidth() / 2) {
                    dismiss = true;
                } else if (Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                        && (velocityX > 0) == (deltaX > 0)) {
                    dismiss = true;
                }
                // Direction is checked again because the finger may have ended on the forbidden
                // side, where the row was held at 0.
                if (dismiss && isDirectionAllowed(deltaX)) {
                    // Row, view and position are handed over before resetTracking clears those
                    // fields.
                    slideOut(downRow, swipeView, downPosition, toRight);
                } else {
                    slideBack(swipeView);
                }
                resetTracking();
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                boolean wasSwiping = swiping;
                if (swipeView != null && wasSwiping) {
                    slideBack(swipeView);
                }
                resetTracking();
                // Consumed only if a swipe was under way, so a cancel during normal scrolling
                // still reaches ListView.
                return wasSwiping;
            }

            default:
                return swiping;
        }
    }

    private void startTracking(MotionEvent ev) {
        resetTracking();
        downX = ev.getX();
        downY = ev.getY();
        // pointToPosition counts header rows, so the range check limits swipes to adapter rows
        // between headers and footers.
        int position = pointToPosition((int) downX, (int) downY);
        if (position == INVALID_POSITION || position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount()) {
            return;
        }
        // getChildAt indexes visible children only: position 12 with first visible position 10 is
        // child 2.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        View front = swipingLayoutId != 0 ? row.findViewById(swipingLayoutId) : null;
        downPosition = position;
        downRow = row;
        swipeView = front != null ? front : row;
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    private void resetTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
        swipeBlocked = false;
        downPosition = INVALID_POSITION;
        downRow = null;
        swipeView = null;
    }

    private boolean isDirectionAllowed(float deltaX) {
        switch (swipeDirection) {
            case START:
                return deltaX < 0;
            case END:
                return deltaX > 0;
            default:
                return true;
        }
    }

    private void slideBack(View view) {
        // Clearing the listener keeps one left by slideOut on the view's animator from starting a
        // collapse when this slide ends.
        view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    private void slideOut(final View row, final View view, final int listPosition, boolean toRight) {
        dismissAnimating = true;
        view.animate()
                .translationX(toRight ? getWidth() : -getWidth())
                .alpha(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removed so later animations on the same view, such as a slide-back after
                        // reuse, do not collapse the row again.
                        view.animate().setListener(null);
                        collapse(row, view, listPosition);
                    }
                });
    }

    /**
     * Shrinks the row to nothing, then reports the dismissal and restores the row for reuse.
     */
    private void collapse(final View row, final View view, final int listPosition) {
        final ViewGroup.LayoutParams params = row.getLayoutParams();
        // params.height may be a wrap or match constant rather than pixels, so it is kept for
        // restoring; the animation starts from the measured height.
        final int originalHeight = params.height;
        ValueAnimator animator = ValueAnimator.ofInt(row.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                row.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dismissAnimating = false;
                // The index excludes headers: with 2 headers, list position 5 reports 3.
                dismissCallback.onDismiss(EnhancedListView.this, listPosition - getHeaderViewsCount());
                // The row view may be reused for another item, so translation, alpha and height
                // are put back after the callback.
                view.setTranslationX(0);
                view.setAlpha(1);
                params.height = originalHeight;
                row.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
