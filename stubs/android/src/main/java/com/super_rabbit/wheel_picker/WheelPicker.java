// Stand-in for com.super_rabbit.wheel_picker.WheelPicker (WheelPicker), which the Maven registry
// does not serve. Only what CalendarFragment calls: reset, setMin, setMax, setAdapter/getAdapter,
// scrollToValue and getCurrentItem.
package com.super_rabbit.wheel_picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

/**
 * A vertical wheel holding one current position in min..max. Without an adapter a position is its
 * own number; with one, the adapter gives its text and its range. The current value is drawn in the
 * middle with its neighbours above and below; dragging or flinging vertically turns the wheel.
 */
public class WheelPicker extends View {

    private static final String TAG = "WheelPicker";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final int itemHeight;

    private WheelAdapter adapter;
    private int min = 0;
    private int max = 0;
    private int current = 0;
    /** Pixels the wheel is turned past the current position (positive: towards max). */
    private float offset;
    private float lastY;
    private int lastFlingY;
    private VelocityTracker velocityTracker;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Text size, colours and the three visible rows are fixed here, and no attribute of the
        // layout is read, whereas the library's WheelPicker takes such settings from its own XML
        // attributes.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics()));
        itemHeight = Math.round(paint.getTextSize() * 2);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        updateDescription();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            min = adapter.getMinIndex();
            max = Math.max(min, adapter.getMaxIndex());
        }
        setCurrent(current);
        requestLayout();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setMin(int value) {
        min = value;
        if (max < min) max = min;
        setCurrent(current);
        requestLayout();
    }

    public void setMax(int value) {
        max = value;
        if (min > max) min = max;
        setCurrent(current);
        requestLayout();
    }

    /** Stops the wheel and turns it back to its first position. */
    public void reset() {
        scroller.forceFinished(true);
        offset = 0;
        setCurrent(min);
    }

    /** Turns the wheel to the position showing this value (clamped to min..max). */
    public void scrollToValue(String value) {
        int position;
        if (adapter != null) {
            position = adapter.getPosition(value);
        } else {
            try {
                position = Integer.parseInt(value.trim());
            } catch (NumberFormatException | NullPointerException e) {
                Log.w(TAG, "not a number: " + value);
                return;
            }
        }
        scroller.forceFinished(true);
        offset = 0;
        setCurrent(position);
    }

    /** The current value's text: the adapter's, or the number itself. */
    public String getCurrentItem() {
        return textAt(current);
    }

    private String textAt(int position) {
        return adapter != null ? adapter.getValue(position) : String.valueOf(position);
    }

    private void setCurrent(int position) {
        current = Math.max(min, Math.min(max, position));
        updateDescription();
        invalidate();
    }

    private void updateDescription() {
        setContentDescription(getCurrentItem());
    }

    /** Turns the wheel by some pixels, stepping through positions as it goes. */
    private void turnBy(float pixels) {
        offset += pixels;
        int position = current;
        while (offset >= itemHeight / 2f && position < max) {
            position++;
            offset -= itemHeight;
        }
        while (offset <= -itemHeight / 2f && position > min) {
            position--;
            offset += itemHeight;
        }
        if ((position == max && offset > 0) || (position == min && offset < 0)) {
            offset = 0;
            scroller.forceFinished(true);
        }
        if (position != current) setCurrent(position); else invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String longest;
        if (adapter != null) {
            longest = adapter.getTextWithMaximumLength();
        } else {
            String a = String.valueOf(min);
            String b = String.valueOf(max);
            longest = a.length() >= b.length() ? a : b;
        }
        int width = Math.round(paint.measureText(longest == null ? "" : longest)) + itemHeight
                + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * 3 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        float middle = getHeight() / 2f;
        float baseline = -(paint.ascent() + paint.descent()) / 2f;
        for (int i = -2; i <= 2; i++) {
            int position = current + i;
            if (position < min || position > max) continue;
            float y = middle + i * itemHeight - offset;
            float distance = Math.abs(y - middle) / (itemHeight * 1.5f);
            int alpha = Math.max(0, Math.round(255 * (1 - Math.min(1f, distance) * 0.7f)));
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            paint.setAlpha(alpha);
            canvas.drawText(textAt(position), x, y + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                turnBy(lastY - event.getY()); // finger up turns towards max
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(velocity) > minFlingVelocity) {
                    lastFlingY = 0;
                    scroller.fling(0, 0, 0, Math.round(-velocity), 0, 0,
                            Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                    postInvalidateOnAnimation();
                } else {
                    offset = 0;
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) return;
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            turnBy(y - lastFlingY);
            lastFlingY = y;
        }
        if (scroller.isFinished()) {
            offset = 0;
            invalidate();
        } else {
            postInvalidateOnAnimation();
        }
    }
}
