package sk.calderen.chabad.ui.customview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import sk.calderen.chabad.ui.CalendarFragment;

/**
 * One page of the calendar pager: the month containing its timestamp, Gregorian when mode is 0,
 * otherwise Jewish. Its root view is a CalendarView.
 */
public class CustomCalendarFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_MODE = "mode";

    /**
     * Told the page's root view once it is laid out while the page is the current one, so the
     * pager can take its height.
     */
    public interface OnFragmentListener {
        void onFragmentListener(View view);
    }

    // -1 until newInstance's argument is read or setMode is called
    private int mode = -1;
    // 0 until CalendarAdapter sets it; the current month is shown meanwhile
    private long timeByMillis = 0;
    private OnFragmentListener onFragmentListener;
    private CalendarFragment calendarFragment;
    private CalendarView mRootView;
    private boolean resizePending = false;

    public static CustomCalendarFragment newInstance(int position, int mode) {
        CustomCalendarFragment fragment = new CustomCalendarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnFragmentListener(OnFragmentListener onFragmentListener) {
        this.onFragmentListener = onFragmentListener;
    }

    /**
     * Sets the CalendarFragment that supplies the events and shows a tapped day.
     */
    public void setCalendarFragment(CalendarFragment calendarFragment) {
        this.calendarFragment = calendarFragment;
    }

    /**
     * CalendarAdapter calls this on every getItem, and may hand a cached page a new month while
     * its view still stands, so a live view is rebuilt.
     */
    public void setTimeByMillis(long timeByMillis) {
        this.timeByMillis = timeByMillis;
        if (mRootView != null) {
            fillCalendar();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (mRootView != null) {
            fillCalendar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = new CalendarView(inflater.getContext());
        resizePending = false;
        fillCalendar();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
        resizePending = false;
    }

    /**
     * The pager calls this with true for the page it shows (the adapter uses the user-visible-hint
     * behaviour), which is when the pager should take this page's height.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            notifyFragmentListener();
        }
    }

    private void fillCalendar() {
        if (mode < 0) {
            mode = getArguments() != null ? getArguments().getInt(ARG_MODE, 0) : 0;
        }
        long millis = timeByMillis != 0 ? timeByMillis : System.currentTimeMillis();
        mRootView.fillMonth(millis, mode, calendarFragment);
        notifyFragmentListener();
    }

    /**
     * Reports the root view after its next layout, when its height is the grid's, and only if this
     * page is still the one shown.
     */
    @SuppressWarnings("deprecation")
    private void notifyFragmentListener() {
        final CalendarView view = mRootView;
        if (view == null || onFragmentListener == null || !getUserVisibleHint() || resizePending) {
            return;
        }
        resizePending = true;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (view != mRootView) {
                    return;
                }
                resizePending = false;
                if (onFragmentListener != null && getUserVisibleHint()) {
                    onFragmentListener.onFragmentListener(view);
                }
            }
        });
        view.requestLayout();
    }
}
