/*
 * Supplies month pages to a ViewPager. listMonthByMillis holds one timestamp per page, and getItem
 * turns a position into a CustomCalendarFragment set to that time. mode picks Gregorian months (0)
 * or Jewish months (any other value) when the list is built, when a date's page is found and when
 * a page's month and year are named. Fragments are cached in frgMap by position, and
 * getItemPosition answers POSITION_NONE, so every notifyDataSetChanged makes the pager call
 * getItem again and re-set each page's time. The list starts empty, so setNumOfMonth or addMonth
 * must run before any page appears.
 */
package sk.calderen.chabad.adapter;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;

import sk.calderen.chabad.ui.CalendarFragment;
import sk.calderen.chabad.ui.customview.CustomCalendarFragment;

public class CalendarAdapter extends FragmentStatePagerAdapter {

    // 0 = Gregorian months, otherwise Jewish months
    int mode;
    /**
     * The list index is the page index; getCount returns its size.
     */
    private ArrayList<Long> listMonthByMillis = new ArrayList<>();
    /**
     * addNext and addPrev extend the list by this many months.
     */
    private int numOfMonth;
    /**
     * Entries stay keyed by the position they were created for; getItem corrects their time on
     * each call.
     */
    private HashMap<Integer, CustomCalendarFragment> frgMap;
    private CustomCalendarFragment.OnFragmentListener onFragmentListener;
    CalendarFragment calendarFragment;
    FragmentManager fm;

    public CalendarAdapter(FragmentManager fm, int mode, CalendarFragment calendarFragment) {
        super(fm);
        // Removes any CustomCalendarFragment already held by the manager before this adapter
        // builds its own pages.
        clearPrevFragments(fm);
        frgMap = new HashMap<>();
        this.mode = mode;
        this.calendarFragment = calendarFragment;
        this.fm = fm;
    }

    /**
     * Pushes the new mode into live calendar fragments and asks the pager to rebind its pages;
     * listMonthByMillis itself is not rebuilt.
     */
    public void setMode(int mode) {
        this.mode = mode;
        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList != null) {
            for (Fragment f : fragmentList) {
                if (f instanceof CustomCalendarFragment) {
                    ((CustomCalendarFragment) f).setMode(mode);
                }
            }
        }

        notifyDataSetChanged();
    }

    private void clearPrevFragments(FragmentManager fm) {
        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment f : fragmentList) {
                if (f instanceof CustomCalendarFragment) {
                    transaction.remove(f);
                }
            }
            // commitAllowingStateLoss lets the removal go ahead even after the manager has saved
            // its state, where a plain commit would throw.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment picks up whatever listener is set at that moment, so
        // setOnFragmentListener should run before the first page is built.
        CustomCalendarFragment fragment = null;
        if (frgMap.size() > 0) {
            fragment = frgMap.get(position);
        }

        if (fragment == null) {
            fragment = CustomCalendarFragment.newInstance(position, mode);
            fragment.setOnFragmentListener(onFragmentListener);
            fragment.setCalendarFragment(calendarFragment);
            frgMap.put(position, fragment);
        }

        // The time is set on every call because the list entry at this position can change after
        // addPrev or setNumOfMonth.
        fragment.setTimeByMillis(listMonthByMillis.get(position));

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return listMonthByMillis.size();
    }

    /**
     * Fills the month list around the current month and returns the page to show first.
     */
    public int setNumOfMonth(int numOfMonth) {
        // The month list is appended to, not cleared, so each call adds 2 × numOfMonth + 1
        // entries.
        this.numOfMonth = numOfMonth;
        int pos = 0;

        Calendar gregorianCalendar = Calendar.getInstance();
        gregorianCalendar.add(Calendar.MONTH, -numOfMonth);
        gregorianCalendar.set(Calendar.DAY_OF_MONTH, 1);

        JewishCalendar jewishCal = new JewishCalendar(Calendar.getInstance());
        JewishCalendar iterator = new JewishCalendar(gregorianCalendar);
        // Moves to the last day of the Jewish month, so the one-day step at 343 always lands in
        // the next Jewish month.
        iterator.setJewishDayOfMonth(iterator.getDaysInJewishMonth());
        if (mode == 0) {
            // In Gregorian mode, entries are the first of each month starting numOfMonth back, so
            // today's month sits at index numOfMonth; for numOfMonth = 6 there are 13 pages and
            // the first shown is page 6.
            pos = numOfMonth;
            for (int i = 0; i < numOfMonth * 2 + 1; i++) {
                listMonthByMillis.add(gregorianCalendar.getTimeInMillis());
                gregorianCalendar.add(Calendar.MONTH, 1);
            }
        } else {
            pos = 0;
            for (int i = 0; i < numOfMonth * 2 + 1; i++) {
                // At step i, the iterator is in the same Jewish month as entry i, so the first
                // match gives today's Jewish month page; if no month matches, pos stays 0.
                if (pos == 0 && (iterator.getJewishMonth() == jewishCal.getJewishMonth() &&
                        iterator.getJewishYear() == jewishCal.getJewishYear())) {
                    pos = i;
                }
                listMonthByMillis.add(gregorianCalendar.getTimeInMillis());
                iterator.forward(Calendar.DATE, 1);
                iterator.setJewishDayOfMonth(iterator.getDaysInJewishMonth());
                // The first entry is the starting Gregorian date; each later one is the last day
                // of the following Jewish month.
                gregorianCalendar = iterator.getGregorianCalendar();
            }
        }
        notifyDataSetChanged();
        return pos;
    }

    public void addMonth(long time) {
        // Replaces every page with a single page for the given time.
        listMonthByMillis.clear();
        Calendar gregorianCalendar = Calendar.getInstance();
        gregorianCalendar.setTimeInMillis(time);
        listMonthByMillis.add(gregorianCalendar.getTimeInMillis());
        notifyDataSetChanged();
    }

    public void addNext() {
        // The list must be non-empty, or get throws IndexOutOfBoundsException. Steps are Gregorian
        // months, and Calendar.add clamps the day: Jan 31 plus one month becomes Feb 28 or 29.
        long time = listMonthByMillis.get(listMonthByMillis.size() - 1);
        Calendar gregorianCalendar = Calendar.getInstance();
        gregorianCalendar.setTimeInMillis(time);
        for (int i = 0; i < numOfMonth; i++) {
            gregorianCalendar.add(Calendar.MONTH, 1);
            listMonthByMillis.add(gregorianCalendar.getTimeInMillis());
        }
        notifyDataSetChanged();
    }

    public void addPrev() {
        long time = listMonthByMillis.get(0);
        Calendar gregorianCalendar = Calendar.getInstance();
        gregorianCalendar.setTimeInMillis(time);

        // Moving to day 1 first keeps each inserted month on its first day.
        gregorianCalendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = numOfMonth; i > 0; i--) {
            gregorianCalendar.add(Calendar.MONTH, -1);
            // Inserting at index 0 each time leaves the list oldest first: with numOfMonth = 3 and
            // a first entry of Mar 15, the list becomes Dec 1, Jan 1, Feb 1, Mar 15, and existing
            // pages shift up by 3.
            listMonthByMillis.add(0, gregorianCalendar.getTimeInMillis());
        }
        Log.d("CalendarAdapter", "numOfMonth(" + numOfMonth + ") listMonthByMillis size(" + listMonthByMillis.size() + ")");
        notifyDataSetChanged();
    }

    /**
     * Scans the list and returns the first page in the same year and month as date: Gregorian
     * fields in mode 0, otherwise the Jewish year and month of each entry. It returns
     * POSITION_NONE (−2) if no page matches.
     */
    public int getPosition(Date date) {
        Calendar dtCal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();
        dtCal.setTime(date);
        JewishCalendar jdtCal = new JewishCalendar(dtCal);
        JewishCalendar jiterCal = new JewishCalendar(dtCal);
        if (mode == 0) {
            for (int i = 0; i < listMonthByMillis.size(); i++) {
                currentCal.setTimeInMillis(listMonthByMillis.get(i));
                if (dtCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)
                        && dtCal.get(Calendar.MONTH) == currentCal.get(Calendar.MONTH)) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < listMonthByMillis.size(); i++) {
                currentCal.setTimeInMillis(listMonthByMillis.get(i));
                jiterCal.setDate(currentCal);
                if (jdtCal.getJewishYear() == jiterCal.getJewishYear()
                        && jdtCal.getJewishMonth() == jiterCal.getJewishMonth()) {
                    return i;
                }
            }
        }

        return POSITION_NONE;
    }

    /**
     * Returns the Gregorian or Jewish year of the page's timestamp, according to mode.
     */
    public int getYearDisplayed(int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(listMonthByMillis.get(position));
        JewishCalendar jiterCal = new JewishCalendar(calendar);
        if (mode == 0) {
            return calendar.get(Calendar.YEAR);
        }
        return jiterCal.getJewishYear();
    }

    public String getMonthDisplayed(int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(listMonthByMillis.get(position));
        JewishCalendar jiterCal = new JewishCalendar();
        jiterCal.setDate(calendar);
        // The "LLLL" pattern gives the full stand-alone month name in the default locale, for
        // example "January", which becomes "JANUARY".
        SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL", Locale.getDefault());
        Date date = new Date();
        date.setTime(listMonthByMillis.get(position));
        if (mode == 0) {
            return monthFormat.format(date).
                    toUpperCase();
        } else {
            return getJewishMonthName(jiterCal.getJewishMonth(), jiterCal.getJewishYear()).
                    toUpperCase();
        }
    }

    public static boolean hebrewLeapYear(int year) {
        // Uses the 19-year cycle: 5784 gives (40488 + 1) mod 19 = 0, which is below 7, so it is a
        // leap year; 5785 gives 40496 mod 19 = 7, so it is not.
        return ((7 * year + 1) % 19) < 7;

    }

    /**
     * month is 1-based with Nisan = 1. In a leap year 12 maps to "Adar I" and 13 to "Adar II". A
     * value outside 1–12 in a common year, or 1–13 in a leap year, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getJewishMonthName(int month, int year) {
        String[] months = new String[]{"Nisan", "Iyar", "Sivan", "Tamuz", "Av", "Elul", "Tishri", "Heshvan", "Kislev", "Tevet", "Shevat", "Adar I", "Adar II"};
        String[] monthsCommonYear = new String[]{"Nisan", "Iyar", "Sivan", "Tamuz", "Av", "Elul", "Tishri", "Heshvan", "Kislev", "Tevet", "Shevat", "Adar"};

        if (hebrewLeapYear(year))
            return months[month - 1];
        else
            return monthsCommonYear[month - 1];
    }

    /**
     * Only fragments created after this call get the listener; cached ones keep the listener they
     * were built with.
     */
    public void setOnFragmentListener(CustomCalendarFragment.OnFragmentListener onFragmentListener) {
        this.onFragmentListener = onFragmentListener;
    }
}
