// Stand-in for com.nshmura.recyclertablayout.RecyclerTabLayout, which the Maven registry does not
// serve. Only what the app calls: setUpWithAdapter(adapter) and the abstract Adapter (constructed
// with the ViewPager, getViewPager(), get/setCurrentIndicatorPosition()).
package com.nshmura.recyclertablayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

/**
 * A horizontal strip of tabs, one per ViewPager page, that follows the pager: when a page is
 * selected, the adapter's indicator position moves to it, the tabs are rebound and the strip
 * scrolls the tab to the middle. A bar is drawn under the current tab.
 */
public class RecyclerTabLayout extends RecyclerView {

    /** The tabs' adapter; it knows the ViewPager and which tab is current. */
    public abstract static class Adapter<T extends RecyclerView.ViewHolder>
            extends RecyclerView.Adapter<T> {

        protected ViewPager mViewPager;
        protected int mIndicatorPosition;

        public Adapter(ViewPager viewPager) {
            mViewPager = viewPager;
        }

        public ViewPager getViewPager() {
            return mViewPager;
        }

        public int getCurrentIndicatorPosition() {
            return mIndicatorPosition;
        }

        public void setCurrentIndicatorPosition(int indicatorPosition) {
            mIndicatorPosition = indicatorPosition;
        }
    }

    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private Adapter<?> tabAdapter;
    private ViewPager viewPager;
    private int pendingCenter = NO_POSITION;
    private final ViewPager.OnPageChangeListener pageListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selectTab(position);
                }
            };

    public RecyclerTabLayout(Context context) {
        this(context, null);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        indicatorHeight = Math.round(2 * context.getResources().getDisplayMetrics().density);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        indicatorPaint.setColor(a.getColor(0, Color.BLACK));
        a.recycle();
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    /** Shows the adapter's tabs and follows its ViewPager from now on (instead of any earlier). */
    public void setUpWithAdapter(Adapter<?> adapter) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        tabAdapter = adapter;
        viewPager = adapter.getViewPager();
        viewPager.addOnPageChangeListener(pageListener);
        setAdapter(adapter);
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        tabAdapter.setCurrentIndicatorPosition(position);
        tabAdapter.notifyDataSetChanged();
        pendingCenter = position;
        centerPendingTab();
        invalidate();
    }

    /** Scrolls the pending tab to the middle, once the strip has a width. */
    private void centerPendingTab() {
        LayoutManager manager = getLayoutManager();
        if (pendingCenter == NO_POSITION || getWidth() == 0
                || !(manager instanceof LinearLayoutManager)) {
            return;
        }
        View tab = manager.findViewByPosition(pendingCenter);
        if (tab == null && getChildCount() > 0) tab = getChildAt(0);
        int tabWidth = tab != null ? tab.getWidth() : 0;
        ((LinearLayoutManager) manager).scrollToPositionWithOffset(pendingCenter,
                Math.max(0, (getWidth() - tabWidth) / 2));
        pendingCenter = NO_POSITION;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Scrolling asks for another layout, so it waits until this one is over.
        if (pendingCenter != NO_POSITION) post(this::centerPendingTab);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (tabAdapter == null || getLayoutManager() == null) return;
        View tab = getLayoutManager().findViewByPosition(tabAdapter.getCurrentIndicatorPosition());
        if (tab == null) return;
        canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(),
                indicatorPaint);
    }
}
