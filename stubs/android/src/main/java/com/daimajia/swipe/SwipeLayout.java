// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which the Maven registry does
// not serve. Only what the app calls: open(), open(smooth), close(smooth), addSwipeListener and the
// SwipeListener callbacks.
package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout of two children: the first is the bottom view, the last is the surface view, which
 * covers it. Opening slides the surface to the left by the bottom view's width and pulls the bottom
 * view in from the right edge; closing slides both back. A horizontal drag or fling moves the
 * surface by hand and opens or closes it on release.
 */
public class SwipeLayout extends FrameLayout {

    /** Callbacks for the surface's movement. */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private static final long ANIMATION_MS = 250;

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;

    /** 0 = closed (surface covers the bottom view), 1 = open (bottom view fully shown). */
    private float openFraction;
    /** Where the layout is heading or stays: true open, false closed. */
    private boolean targetOpen;
    private ValueAnimator animator;
    private int lastReportedLeft = Integer.MIN_VALUE;

    private float downX;
    private float downY;
    private float downFraction;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the real SwipeLayout, which reads its drag edge and show mode from the layout
     * attributes, this stub passes the attributes only to FrameLayout. It always pulls the bottom
     * view in from the right edge.
     */
    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        moveTo(true, smooth);
    }

    public void close(boolean smooth) {
        moveTo(false, smooth);
    }

    private void moveTo(boolean open, boolean smooth) {
        float target = open ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (openFraction == target && targetOpen == open) {
            return;
        }
        targetOpen = open;
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (open) l.onStartOpen(this); else l.onStartClose(this);
        }
        if (!smooth || dragDistance() == 0) {
            setOpenFraction(target);
            finishMove(open);
            return;
        }
        final ValueAnimator a = ValueAnimator.ofFloat(openFraction, target);
        long duration = (long) (ANIMATION_MS * Math.abs(target - openFraction));
        a.setDuration(Math.max(1, duration));
        a.addUpdateListener(animation -> setOpenFraction((Float) animation.getAnimatedValue()));
        a.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == a) animator = null;
                if (!cancelled) {
                    setOpenFraction(target);
                    finishMove(open);
                }
            }
        });
        animator = a;
        a.start();
    }

    private void finishMove(boolean open) {
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (open) l.onOpen(this); else l.onClose(this);
        }
    }

    private View surfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View bottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    /** How far the surface travels between closed and open: the bottom view's width. */
    private int dragDistance() {
        View bottom = bottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    private void setOpenFraction(float fraction) {
        openFraction = Math.max(0f, Math.min(1f, fraction));
        placeChildren();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeChildren();
    }

    private void placeChildren() {
        View surface = surfaceView();
        if (surface == null) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int offset = Math.round(dragDistance() * openFraction);
        int top = getPaddingTop();
        int surfaceLeft = getPaddingLeft() - offset;
        surface.layout(surfaceLeft, top, surfaceLeft + surface.getMeasuredWidth(),
                top + surface.getMeasuredHeight());
        View bottom = bottomView();
        if (bottom != null) {
            int bottomLeft = getPaddingLeft() + width - offset;
            bottom.layout(bottomLeft, top, bottomLeft + bottom.getMeasuredWidth(),
                    top + bottom.getMeasuredHeight());
        }
        if (surfaceLeft != lastReportedLeft) {
            lastReportedLeft = surfaceLeft;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onUpdate(this, surfaceLeft, top);
            }
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging && dragDistance() > 0 && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(dy)) {
                    beginDrag(ev);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) recycleVelocityTracker();
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                float dx = ev.getX() - downX;
                if (!dragging && dragDistance() > 0 && Math.abs(dx) > touchSlop) {
                    beginDrag(ev);
                }
                if (dragging) {
                    // Moving the finger left opens (the surface follows it).
                    setOpenFraction(downFraction - dx / dragDistance());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackVelocity(ev);
                if (dragging) release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                dragging = false;
                recycleVelocityTracker();
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        recycleVelocityTracker();
        trackVelocity(ev);
    }

    /** The hand takes over the surface from here (stopping any running open or close). */
    private void beginDrag(MotionEvent ev) {
        dragging = true;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        downX = ev.getX();
        downFraction = openFraction;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void release(boolean up) {
        float xvel = 0f;
        float yvel = 0f;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xvel = velocityTracker.getXVelocity();
            yvel = velocityTracker.getYVelocity();
        }
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onHandRelease(this, xvel, yvel);
        }
        boolean open;
        if (up && Math.abs(xvel) > minFlingVelocity) {
            open = xvel < 0; // a fling to the left opens, to the right closes
        } else {
            // This stub settles at the halfway point. The real SwipeLayout instead compares the
            // position with a threshold that differs by whether the layout was open or closed
            // before the drag.
            open = openFraction > 0.5f;
        }
        // The hand already moved the surface: force the listeners to hear where it ends.
        targetOpen = !open;
        moveTo(open, true);
    }
}
