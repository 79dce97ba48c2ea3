package sk.calderen.chabad.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

import sk.calderen.chabad.ui.CalendarFragment;

/**
 * A month grid of seven columns whose children are all CalendarItemViews: first a row of weekday
 * headers, then the weeks of the month, Sunday to Saturday. Days of the neighbouring months that
 * complete the first and last week are shown greyed.
 */
public class CalendarView extends ViewGroup {

    /**
     * Short weekday names, Sunday at index 0, as header cells read them with their dayOfWeek.
     * Refilled in the default locale each time a month is built, so a language change shows on the
     * next page built.
     */
    public static final String[] DAY_OF_WEEK = new String[7];

    private CalendarFragment calendarFragment;

    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the month containing millis: the Gregorian month when mode is 0, otherwise the Jewish
     * month. Cells get their date, mode and event before they are added, since they render on
     * attach.
     */
    public void fillMonth(long millis, int mode, CalendarFragment calendarFragment) {
        this.calendarFragment = calendarFragment;
        removeAllViews();

        // DateFormatSymbols numbers the days from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            DAY_OF_WEEK[i] = weekdays[Calendar.SUNDAY + i];
            CalendarItemView header = new CalendarItemView(getContext());
            header.setDayOfWeek(i);
            addView(header);
        }

        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(millis);
        int length;
        if (mode == 0) {
            first.set(Calendar.DAY_OF_MONTH, 1);
            length = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        } else {
            JewishCalendar jc = new JewishCalendar();
            jc.setDate(first);
            length = jc.getDaysInJewishMonth();
            jc.setJewishDate(jc.getJewishYear(), jc.getJewishMonth(), 1);
            first = jc.getGregorianCalendar();
        }
        // Cells hold the start of their day.
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);

        // Leading days go back to the Sunday of the first week; trailing days fill the last week.
        int leading = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int cells = (leading + length + 6) / 7 * 7;
        Calendar day = (Calendar) first.clone();
        day.add(Calendar.DAY_OF_MONTH, -leading);
        for (int i = 0; i < cells; i++) {
            long dayMillis = day.getTimeInMillis();
            CalendarItemView item = new CalendarItemView(getContext());
            item.setDate(dayMillis);
            item.setHebrew(mode != 0);
            item.setTextColorChange(i < leading || i >= leading + length);
            item.setEventInfo(calendarFragment != null ? calendarFragment.getInfo(dayMillis) : "0");
            addView(item);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Keeps the selected cell as the ViewPager's tag, where fillData looks for it, and repaints the
     * pager's pages so only the cells of that day are highlighted.
     */
    public void setCurrentSelectedView(View view) {
        if (!(getParent() instanceof ViewPager)) {
            return;
        }
        ViewPager pager = (ViewPager) getParent();
        pager.setTag(view);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof CalendarView) {
                CalendarView calendarView = (CalendarView) page;
                for (int j = 0; j < calendarView.getChildCount(); j++) {
                    ((CalendarItemView) calendarView.getChildAt(j)).fillData();
                }
            }
        }
    }

    /**
     * Hands a tapped day to CalendarFragment, which opens the events panel.
     */
    public void showInfo(long millis) {
        if (calendarFragment != null) {
            calendarFragment.showInfo(millis);
        }
    }

    /**
     * Cells are one seventh of the width and rows as tall as their tallest cell. The height is the
     * grid's own whatever the parent offers: the ViewPager measures pages to its own height, and
     * CalendarFragment sizes the pager from this one.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / 7;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % 7 == 6 || i == count - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 7;
        int top = getPaddingTop();
        int count = getChildCount();
        for (int rowStart = 0; rowStart < count; rowStart += 7) {
            int rowEnd = Math.min(rowStart + 7, count);
            int rowHeight = 0;
            for (int i = rowStart; i < rowEnd; i++) {
                rowHeight = Math.max(rowHeight, getChildAt(i).getMeasuredHeight());
            }
            for (int i = rowStart; i < rowEnd; i++) {
                View child = getChildAt(i);
                int left = getPaddingLeft() + (i - rowStart) * cellWidth;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            top += rowHeight;
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
