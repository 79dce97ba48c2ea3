/*
 * Draws one cell of a month grid, which is either a weekday header or a day. A day cell shows its
 * Gregorian or Hebrew day number, an event icon, an optional HH:mm candle or havdalah time, a
 * today marker and a selection highlight. Callers set its state through setDate, setDayOfWeek,
 * setEventInfo, setHebrew and setTextColorChange, and fillData then renders that state; it also
 * runs on its own when the view is attached to a window. Clicks go to the enclosing CalendarView.
 * When that CalendarView sits in a ViewPager, the pager's tag holds the selected cell, and that
 * cell's tag is compared with this cell's date.
 */
package sk.calderen.chabad.ui.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

import sk.calderen.chabad.R;

public class CalendarItemView extends FrameLayout {

    ImageView event;
    TextView text1, candleTime;
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mPaintBackgroundEvent = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index into CalendarView.DAY_OF_WEEK. It stays -1 until setDayOfWeek is called, which also
     * switches the cell into header mode.
     */
    private int dayOfWeek = -1;
    /**
     * When true the cell is a weekday header and shows no date number, event, today marker or
     * selection.
     */
    private boolean isStaticText = false;
    private boolean hasEvent = false;
    private boolean changeTextColor = false;
    private boolean isHebrew = false;
    /**
     * Event code read by fillData; the default "0" hides both the icon and the time.
     */
    String eventText = "0";
    private int dp16;
    private int dp11;
    private Rect rect;
    private int[] mColorEvents;
    private boolean isTouchMode;
    FrameLayout mainBg;
    View today;

    /**
     * Timestamp of this cell's day in ms; setDate also stores it as the view tag.
     */
    private long millis;

    public CalendarItemView(Context context) {
        super(context);
        initialize(context);
    }

    public CalendarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Rendering happens here, so setters called before attachment take effect on their own.
     * Changes made after attachment need an explicit fillData call.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        fillData();
    }

    public boolean isHebrew() {
        return isHebrew;
    }

    public void setHebrew(boolean hebrew) {
        this.isHebrew = hebrew;
    }

    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(R.layout.new_calendar_item, this);
        text1 = findViewById(R.id.textView1);
        today = findViewById(R.id.today);
        mainBg = findViewById(R.id.mainBg);
        event = findViewById(R.id.event);
        candleTime = findViewById(R.id.candleTime);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Each cell is a square one seventh of the screen width minus 8 px, using integer
        // division: a 1080 px screen gives 1080/7 = 154, minus 8 = 146 px per side.
        int width = metrics.widthPixels / 7 - 8;
        LayoutParams params = new LayoutParams(width, width);
        mainBg.setLayoutParams(params);

        setClickable(true);

        setWillNotDraw(false);
        // The parent must be a CalendarView. A click marks this view as selected there and asks it
        // to show details for this cell's millis.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((CalendarView) getParent()).setCurrentSelectedView(v);
                ((CalendarView) getParent()).showInfo(CalendarItemView.this.millis);
            }
        });
    }


    /**
     * The parent must be a CalendarView, or the cast throws. setDate should have run first,
     * because both calendars are built from millis in the default time zone.
     */
    public void fillData() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        JewishCalendar jc = new JewishCalendar();
        jc.setDate(cal);

        CalendarView view = (CalendarView) getParent();
        boolean selected = false;
        // Indicators are reset and selection is checked only inside a ViewPager. The pager's tag
        // is expected to be the selected CalendarItemView or null.
        if (view.getParent() instanceof ViewPager) {
            CalendarItemView tagView = (CalendarItemView) ((ViewPager) view.getParent()).getTag();

            // Every indicator is reset before deciding what to show, so a repeated fillData does
            // not keep an earlier icon, time or highlight.
            mainBg.setVisibility(View.VISIBLE);
            today.setVisibility(INVISIBLE);
            event.setVisibility(INVISIBLE);
            candleTime.setVisibility(INVISIBLE);

            event.setColorFilter(null);
            candleTime.setTextColor(Color.parseColor("#C8B279"));
            mainBg.setBackgroundResource(R.drawable.calendar_item_bg);

            if (!isStaticText) {
                if (!isToday(millis)) {
                    mainBg.setBackgroundResource(R.drawable.calendar_item_bg);
                }
            }

            // Highlight the day currently selected in the pager
            if (!isStaticText) {
                // The selected cell's tag is the Long set by setDate. Comparing calendar days
                // rather than raw millis makes any two timestamps on the same local date match.
                if (tagView != null && tagView.getTag() != null && tagView.getTag() instanceof Long) {
                    long tagViewMillis = (long) tagView.getTag();

                    if (isSameDay(tagViewMillis, millis)) {
                        selected = true;
                        text1.setTextColor(Color.WHITE);
                        mainBg.setBackgroundColor(Color.parseColor("#C8B279"));

                        event.setColorFilter(Color.WHITE);
                        candleTime.setTextColor(Color.WHITE);

                    }
                }
            }
        }

        if (!isStaticText && isToday(millis)) {
            today.setVisibility(View.VISIBLE);
        }


        if (isStaticText) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text1.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            } else {
                text1.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
            }
            // Color.alpha(0) evaluates to 0, which is a fully transparent background.
            mainBg.setBackgroundColor(Color.alpha(0));
            text1.setTypeface(Typeface.create((String) null, Typeface.BOLD));
            // dayOfWeek must be a valid index into CalendarView.DAY_OF_WEEK here.
            text1.setText(CalendarView.DAY_OF_WEEK[dayOfWeek]);
            event.setVisibility(View.INVISIBLE);
            candleTime.setVisibility(View.INVISIBLE);
        } else {
            text1.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.NORMAL));
            // Selection takes priority over the gray set through setTextColorChange, which in turn
            // takes priority over black.
            if (selected) {
                text1.setTextColor(Color.WHITE);
            } else if (changeTextColor) {
                text1.setTextColor(Color.LTGRAY);
            } else {
                text1.setTextColor(Color.BLACK);
            }

            // Event codes: "0" none, "1" rosh chodesh, "2" holiday, "3" parashat,
            // otherwise "<type>;<time>" with type "4" for havdalah and candle lighting otherwise
            if (eventText.compareTo("0") == 0) {
                event.setVisibility(View.INVISIBLE);
                candleTime.setVisibility(View.INVISIBLE);
            } else if (eventText.compareTo("3") == 0) {
                event.setVisibility(View.VISIBLE);
                event.setImageResource(R.drawable.parashat);
            } else if (eventText.compareTo("2") == 0) {
                event.setVisibility(View.VISIBLE);
                event.setImageResource(R.drawable.holiday);
            } else if (eventText.compareTo("1") == 0) {
                event.setVisibility(View.VISIBLE);
                event.setImageResource(R.drawable.roshchodesh);
            } else {
                event.setVisibility(View.VISIBLE);
                candleTime.setVisibility(View.VISIBLE);
                // Example: a time part ending in T18:42:00 with type 4 shows the havdalah icon and
                // 18:42. Any other type shows the candle icon with that time.
                String[] arr = eventText.split(";");
                if (arr[0].compareTo("4") == 0) {
                    event.setImageResource(R.drawable.havdalah);
                } else {
                    event.setImageResource(R.drawable.candle);
                }

                SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Both formats use the default locale and time zone. On a parse failure the stack
                // trace is printed and candleTime keeps its earlier text.
                try {
                    String inputText = arr[1];
                    Date date = inputFormat.parse(inputText);
                    String outputText = outputFormat.format(date);
                    candleTime.setText(outputText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Hebrew mode shows the day of the Hebrew month, which JewishCalendar computes from
            // the same date; otherwise the Gregorian day of the month is shown.
            if (isHebrew) {
                text1.setText("" + jc.getJewishDayOfMonth());
            } else {
                text1.setText("" + cal.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

    public void setEventInfo(String info) {
        eventText = info;
    }

    private boolean isToday(long timeInMillis) {
        return isSameDay(Calendar.getInstance().getTimeInMillis(), timeInMillis);
    }

    public long getMillis() {
        return millis;
    }

    /**
     * Storing millis as the tag lets fillData in other cells recognise the selected day through
     * the pager's tag.
     */
    public void setDate(long millis) {
        this.millis = millis;
        setTag(millis);
    }

    /**
     * This turns the cell into a header for good, since no setter clears isStaticText.
     */
    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        isStaticText = true;
    }

    public void setEvent(int... color) {
        hasEvent = true;
        mColorEvents = color;
    }

    public void setTextColorChange(boolean flag) {
        changeTextColor = flag;
    }

    /**
     * Compares year, month and day of month in the default time zone and ignores the time of day,
     * so 00:01 and 23:59 on the same date match.
     */
    public boolean isSameDay(long day1, long day2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTimeInMillis(day1);
        cal2.setTimeInMillis(day2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    public boolean isStaticText() {
        return isStaticText;
    }

    /**
     * Multiplies by the display density: 8 dp at density 2.0 gives 16 px.
     */
    public static float dp2px(Context cxt, float dp) {
        return dp * cxt.getResources().getDisplayMetrics().density;
    }
}
