/*
 * Shows a paged month calendar that can switch between Gregorian and Hebrew dates, and loads one
 * Gregorian year of events at a time from the Hebcal service to mark days and fill a per-day
 * events panel. onCreateView binds the views, sets up the wheel pickers and two bottom sheets,
 * then calls getHebcal, whose result leads to initCalendar creating the pager adapter. Paging
 * changes the year labels, and their watcher calls updateHebcal for years not yet loaded, which
 * appends to hebcalItems and repaints through updateCalendar and getInfo. showPickedDate and
 * showToday move the pager and open the panel through showInfo. calendarAdapter exists only after
 * the first request ends or the switch is toggled, so anything reading it depends on that order.
 */
package sk.calderen.chabad.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.nshmura.recyclertablayout.RecyclerTabLayout
import com.super_rabbit.wheel_picker.WheelPicker

import dagger.hilt.android.AndroidEntryPoint

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar

import sk.calderen.chabad.R
import sk.calderen.chabad.adapter.CalendarAdapter
import sk.calderen.chabad.adapter.CustomRecyclerViewAdapter
import sk.calderen.chabad.adapter.HebrewMonthPickerAdapter
import sk.calderen.chabad.adapter.MonthPickerAdapter
import sk.calderen.chabad.model.pojo.HebcalItem
import sk.calderen.chabad.rest.HebcalApi
import sk.calderen.chabad.ui.customview.CalendarItemView
import sk.calderen.chabad.ui.customview.CalendarView
import sk.calderen.chabad.ui.customview.CustomCalendarFragment

/**
 * Hilt marks the fragment as an injection entry point. It also serves as the listener for the
 * calendar pages, resizing the pager to each page's height, and as the back-press handler that
 * hosts call into.
 */
@AndroidEntryPoint
class CalendarFragment : Fragment(), CustomCalendarFragment.OnFragmentListener, OnBackPressed {

    /**
     * Calendar pages call this through the adapter once a page's root view exists. A null view is
     * ignored; otherwise the pager height follows that page.
     */
    override fun onFragmentListener(mRootView: View?) {
        if (mRootView != null) {
            resizeHeight(mRootView)
        }
    }

    /**
     * Records which calendar the switch selected, as a "selected_calendar" event whose "calendar"
     * parameter is "hebrew" or "gregorian".
     */
    private fun logToFirebaseSelectedCalendar(calendarName: String) {
        val bundle = Bundle()
        bundle.putString("calendar", calendarName)
        mFirebaseAnalytics.logEvent("selected_calendar", bundle)
    }

    /**
     * Sends two events on each resume, a screen view and a module view, both naming the calendar
     * screen.
     */
    private fun logToFirebaseViewModule() {
    //Logs an app event.
        val bundle = Bundle()
        bundle.putString("screen_name", "calendar")
        mFirebaseAnalytics.logEvent("screen_view", bundle)

    //Logs an app event.
        val bundleView = Bundle()
        bundleView.putString("name", "calendar")
        mFirebaseAnalytics.logEvent("view_module", bundleView)
    }
    /**
     * Container of the date picker sheet. It is kept as a field because hideBottomSheetFromOutSide
     * needs its on-screen bounds, not only its behavior.
     */
    lateinit var bottomSheetViewgroupPicker: LinearLayout
    lateinit var progressBar: LinearLayout
    lateinit var calendarAdapter: CalendarAdapter
    lateinit var viewPager: ViewPager
    lateinit var header: RelativeLayout
    lateinit var yearPicker: WheelPicker
    /**
     * The mode also decides whether the year-label watcher subtracts 3760 before requesting
     * events.
     */
    var mode: Int = 0 //0 for Gregorian ; 1 for Hebrew
    lateinit var monthPicker: WheelPicker
    lateinit var dayPicker: WheelPicker
    lateinit var recyclerTabLayout: RecyclerTabLayout
    lateinit var toDay: TextView
    lateinit var toDate: TextView
    lateinit var toSelectedDate: TextView
    lateinit var previousYear: TextView
    lateinit var nextYear: TextView
    lateinit var panelDate1: TextView
    lateinit var panelDate2: TextView
    lateinit var panelCandlesBlock: LinearLayout
    lateinit var panelParashatBlock: LinearLayout
    lateinit var panelHavdalahBlock: LinearLayout
    lateinit var panelHolidayBlock: LinearLayout
    lateinit var panelRoshchodeshBlock: LinearLayout
    lateinit var panelCandles: TextView
    lateinit var panelParashat: TextView
    lateinit var panelHavdalah: TextView
    lateinit var panelHoliday: TextView
    lateinit var panelRoshchodesh: TextView
    lateinit var switchMode: SwitchCompat
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Behaviors of the two bottom sheets. They are assigned in onCreateView and dereferenced with
     * !! afterwards, so every method using them requires the view to have been created.
     */
    private var bottomSheetEvents: BottomSheetBehavior<View>? = null
    private var bottomSheetPicker: BottomSheetBehavior<View>? = null

    /**
     * Holds the event request subscriptions. onDestroyView clears it rather than disposing it.
     */
    private val viewDisposables = CompositeDisposable()
    /**
     * Number of months handed to the adapter through setNumOfMonth. It is also the page index the
     * pager starts on and jumps back to when paging reaches the first page.
     */
    private val COUNT_PAGE = 12
    /**
     * Zone ID sent with every events request, chosen by getHebcal.
     */
    private var tzid = ""
    /**
     * Built on first use by CalendarHebcalServiceFactory, so the first request in getHebcal
     * creates it.
     */
    val hebcalService: HebcalApi by lazy {
        CalendarHebcalServiceFactory()
    }
    /**
     * Events of every fetched year, read by getInfo and showInfo. getHebcal replaces the whole
     * list and updateHebcal appends to it.
     */
    var hebcalItems = arrayListOf<HebcalItem>()
    /**
     * Years already requested or in flight. An entry blocks a new request for that year, and it is
     * removed again when its request fails.
     */
    var years = ArrayList<Int>()

    companion object {
        // Factory used by hosts; it passes no arguments.
        fun newInstance() = CalendarFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Clears the translucent status flag so the window draws a white status bar with the light
        // status bar flag. Assigning systemUiVisibility replaces any flags the decor view already
        // had.
        val window: Window? = activity?.window
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = Color.WHITE
                val decorView: View = window.getDecorView()
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
        val rootView: View = inflater.inflate(R.layout.fragment_calendar, container, false)
        progressBar = rootView.findViewById(R.id.progressBar)

        // Both sheets start hidden; the events sheet opens through fillEventsPanel and the picker
        // through showPicker.
        bottomSheetEvents = BottomSheetBehavior.from(rootView?.findViewById(R.id.calendar_panel_layout) as LinearLayout)
        bottomSheetEvents!!.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetViewgroupPicker = (rootView?.findViewById(R.id.picker_panel_layout) as LinearLayout)
        bottomSheetPicker = BottomSheetBehavior.from(bottomSheetViewgroupPicker)
        bottomSheetPicker!!.state = BottomSheetBehavior.STATE_HIDDEN

        panelDate1 = rootView?.findViewById(R.id.panelDate1) as TextView
        panelDate2 = rootView?.findViewById(R.id.panelDate2) as TextView
        panelCandlesBlock = rootView?.findViewById(R.id.panelCandlesBlock) as LinearLayout
        panelParashatBlock = rootView?.findViewById(R.id.panelParashatBlock) as LinearLayout
        panelHavdalahBlock = rootView?.findViewById(R.id.panelHavdalahBlock) as LinearLayout
        panelHolidayBlock = rootView?.findViewById(R.id.panelHolidayBlock) as LinearLayout
        panelRoshchodeshBlock = rootView?.findViewById(R.id.panelRoshchodeshBlock) as LinearLayout
        panelCandles = rootView?.findViewById(R.id.panelCandles) as TextView
        panelParashat = rootView?.findViewById(R.id.panelParashat) as TextView
        panelHavdalah = rootView?.findViewById(R.id.panelHavdalah) as TextView
        panelHoliday = rootView?.findViewById(R.id.panelHoliday) as TextView
        panelRoshchodesh = rootView?.findViewById(R.id.panelRoshchodesh) as TextView

        // Toggling the switch rebuilds everything that depends on the calendar system. It hides
        // both sheets, creates a new adapter with mode 1 (Hebrew) or 0 (Gregorian), resets the
        // three wheels for that system at today's date, and reinstalls the pager at the adapter's
        // start page.
        switchMode = rootView?.findViewById(R.id.switchLang) as SwitchCompat
        switchMode.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(
                buttonView: CompoundButton,
                isChecked: Boolean
            ) {
                bottomSheetEvents?.state = BottomSheetBehavior.STATE_HIDDEN
                bottomSheetPicker?.state = BottomSheetBehavior.STATE_HIDDEN
                var calendar = Calendar.getInstance()
                if (isChecked) {
                    logToFirebaseSelectedCalendar("hebrew")
                    mode = 1
                    calendarAdapter = CalendarAdapter(
                        activity?.supportFragmentManager,
                        1,
                        this@CalendarFragment
                    )
                    // JewishCalendar set from today supplies the Hebrew day, month and year that
                    // the wheels scroll to.
                    var jc = JewishCalendar();
                    jc.setDate(calendar);

                    // Thirteen month entries (0..12) let a leap year's Adar II be shown. The start
                    // label comes from getJewishMonthName, for example "Adar I" in a leap year and
                    // "Adar" otherwise.
                    monthPicker.reset()
                    monthPicker.setMin(0)
                    monthPicker.setMax(12)
                    monthPicker.adapter = HebrewMonthPickerAdapter()
                    monthPicker.scrollToValue(
                        getJewishMonthName(
                            jc.jewishMonth,
                            jc.jewishYear
                        )
                    )
                    dayPicker.reset()
                    dayPicker.setMin(1)
                    dayPicker.setMax(30)
                    dayPicker.scrollToValue("${jc.jewishDayOfMonth}")
                    yearPicker.reset()
                    // The Hebrew year wheel runs from 5670 to 5860; the Gregorian branch uses 1910
                    // to 2100.
                    yearPicker.setMin(5670)
                    yearPicker.setMax(5860)
                    yearPicker.scrollToValue("${jc.jewishYear}")
                } else {
                    logToFirebaseSelectedCalendar("gregorian")
                    mode = 0
                    calendarAdapter = CalendarAdapter(
                        activity?.supportFragmentManager,
                        0,
                        this@CalendarFragment
                    )
                    // Gregorian wheels: twelve months (0..11), days 1..31, and today's month name,
                    // two-digit day and year as start values.
                    monthPicker.reset()
                    monthPicker.setMin(0)
                    monthPicker.setMax(11)
                    monthPicker.adapter = MonthPickerAdapter()
                    monthPicker.scrollToValue(SimpleDateFormat("MMMM").format(calendar.getTime()))
                    dayPicker.reset()
                    dayPicker.setMin(1)
                    dayPicker.setMax(31)
                    dayPicker.scrollToValue(SimpleDateFormat("dd").format(calendar.getTime()))
                    yearPicker.reset()
                    yearPicker.setMin(1910)
                    yearPicker.setMax(2100)
                    yearPicker.scrollToValue(SimpleDateFormat("yyyy").format(calendar.getTime()))

                }
                // The fragment listener must be set on each new adapter, because resizeHeight is
                // reached only through it.
                viewPager.setAdapter(calendarAdapter)
                calendarAdapter.setOnFragmentListener(this@CalendarFragment)
                // setNumOfMonth returns the page the pager should open at. The year labels are
                // then set from that page, which fires the previous-year watcher and may request a
                // year's events.
                var currentPage = calendarAdapter.setNumOfMonth(COUNT_PAGE)

                viewPager.setCurrentItem(currentPage)
                recyclerTabLayout.setUpWithAdapter(CustomRecyclerViewAdapter(viewPager))
                previousYear.text = "${calendarAdapter.getYearDisplayed(currentPage) - 1}"
                nextYear.text = "${calendarAdapter.getYearDisplayed(currentPage) + 1}"
            }

        })
        viewPager = rootView?.findViewById(R.id.calendar_pager) as ViewPager
        // The menu icon opens the menu fragment, and the share icon opens the date picker sheet.
        rootView.findViewById<ImageView>(R.id.menuButton).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                showMenu()
            }
        })
        rootView.findViewById<ImageView>(R.id.shareButton).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                showPicker()
            }
        })
        header = rootView?.findViewById(R.id.header) as RelativeLayout
        toDate = rootView?.findViewById(R.id.goToDate) as TextView
        // "Go to date" shows the day chosen on the wheels; "Today" shows the current day.
        toDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showPickedDate()
            }

        })
        toDay = rootView?.findViewById(R.id.goToday) as TextView
        toDay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showToday()
            }

        })
        toSelectedDate = rootView?.findViewById(R.id.goToSelectedDate) as TextView
        toSelectedDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })
        // The initial wheels use the Gregorian setup, matching mode 0 and the adapter that
        // initCalendar builds.
        val calendar: Calendar = Calendar.getInstance()
        monthPicker = rootView?.findViewById(R.id.month_picker) as WheelPicker
        monthPicker.setMin(0)
        monthPicker.setMax(11)
        monthPicker.adapter = MonthPickerAdapter()
        monthPicker.scrollToValue(SimpleDateFormat("MMMM").format( calendar.getTime()))
        dayPicker = rootView?.findViewById(R.id.day_picker) as WheelPicker
        dayPicker.setMin(1)
        dayPicker.setMax(31)
        dayPicker.scrollToValue(SimpleDateFormat("dd").format( calendar.getTime()))
        yearPicker = rootView?.findViewById(R.id.year_picker) as WheelPicker
        yearPicker.setMin(1910)
        yearPicker.setMax(2100)
        yearPicker.scrollToValue(SimpleDateFormat("yyyy").format(calendar.getTime()))

        previousYear = rootView?.findViewById(R.id.previous_year) as TextView
        nextYear = rootView?.findViewById(R.id.next_year) as TextView
        // Every change to the previous-year label checks whether the displayed year's events are
        // loaded, whether the change came from paging, the switch or initCalendar. In Hebrew mode
        // the displayed year minus 3760 is requested, so 5785 becomes 2025. A year not yet in
        // years is recorded before it is fetched, so another page in the same year does not start
        // a second request.
        previousYear.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                var year: Int
                if (mode == 0) {
                    year = calendarAdapter.getYearDisplayed(viewPager.currentItem)
                } else {
                    year = calendarAdapter.getYearDisplayed(viewPager.currentItem) - 3760
                }
                if (!years.contains(year)) {
                    years.add(year)
                    updateHebcal(year)

                }
            }

            override fun beforeTextChanged(s: CharSequence,
                                           start: Int,
                                           count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence,
                                       start: Int,
                                       before: Int,
                                       count: Int) {
            }

        })

        recyclerTabLayout = rootView?.findViewById(R.id.recycler_tab_layout) as RecyclerTabLayout

        // Only onPageSelected does any work; the scroll callbacks are left empty.
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // The labels show the years on either side of the selected page's year, and
                // setting previousYear also drives the fetch watcher.
                previousYear.text = "${calendarAdapter.getYearDisplayed(position) - 1}"
                nextYear.text = "${calendarAdapter.getYearDisplayed(position) + 1}"

                // At either end of the pager, the adapter is asked for more months and the pager
                // jumps without animation to a page away from that end, so swiping can continue.
                // At index 0 the target is COUNT_PAGE (12); at the last index it is count - 13.
                if (position == 0) {
                    calendarAdapter.addPrev()
                    viewPager?.setCurrentItem(COUNT_PAGE, false)
                } else if (position == calendarAdapter.count - 1) {
                    calendarAdapter.addNext()
                    viewPager?.setCurrentItem(
                        calendarAdapter.count - (1 + COUNT_PAGE),
                        false)
                }
            }

        })
        // The header slide-in starts, then the first events request. The pager gets its adapter
        // only when that request ends, through initCalendar, on success or failure.
        enterAnimation()
        getHebcal()
        return rootView
    }

    /**
     * Requests one Gregorian year of events for the saved location and language. A stored locale
     * of "en", in any letter case, sends "s"; any other value, or none, sends "hu". Missing
     * coordinates fall back to fixed defaults, and prefs!! requires the fragment to be attached to
     * an activity.
     */
    private fun updateHebcal(year: Int) {
        var calendar = Calendar.getInstance()
        val prefs = activity?.getSharedPreferences(
            "initialisation",
            Context.MODE_PRIVATE
        )
        val locale = prefs?.getString("locale", "hu")!!
        var lang = "hu"
        if (locale.compareTo("en", true) == 0) {
            lang = "s"
        }

        var latitude = prefs!!.getFloat("latitude", 47.93936F)
        var longitude = prefs.getFloat("longitude", 33.438953F)

        // Also records the current calendar year; the requested year was already added by the
        // watcher that called this method.
        years.add(calendar.get(Calendar.YEAR))

        // The bar stays visible until updateCalendar or the error handler hides it.
        progressBar.visibility = View.VISIBLE
        // tzid is whatever getHebcal chose, so this call depends on getHebcal having run first.
        viewDisposables.add(hebcalService.getHebcalEvents(
            year,
            latitude,
            longitude,
            tzid,
            lang
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Appends to the items already loaded, so events from every fetched year
                    // accumulate, then repaints the pages currently created. On failure the list
                    // is left unchanged and the year is asked for again when it is next shown.
                    hebcalItems.addAll(it.items!!)
                    updateCalendar()
                },
                {
                    it.printStackTrace()
                    years.remove(year)
                    Toast.makeText(activity, getString(R.string.cant_get_events), Toast.LENGTH_LONG)
                        .show()
                    progressBar.visibility = View.GONE
                }
            ))
    }

    /**
     * Repaints only the pages the pager currently holds as child views. Each child must be a
     * CalendarView whose children are all CalendarItemView, and each day cell gets the code from
     * getInfo for its own millis before fillData redraws it.
     */
    private fun updateCalendar() {
        for (index in 0 until viewPager.childCount) {
            val view = viewPager.getChildAt(index)
            var controller = view as CalendarView
            for (index in 0 until controller.childCount) {
                var child = controller.getChildAt(index) as CalendarItemView
                child.setEventInfo(getInfo(child.millis))
                child.fillData()
            }
        }
        progressBar.visibility = View.GONE
    }

    /**
     * Turns the wheel selection into a Gregorian date, moves the pager to that month, opens the
     * events panel for it and marks the matching day cell as selected.
     */
    private fun showPickedDate(): Unit {
        // Month names in Nisan-first order. The monthPicker value is looked up in this list after
        // a trailing " I" is removed.
        var jewishMonths = arrayOf(
            "Nisan",
            "Iyar",
            "Sivan",
            "Tamuz",
            "Av",
            "Elul",
            "Tishri",
            "Heshvan",
            "Kislev",
            "Tevet",
            "Shevat",
            "Adar",
            "Adar II"
        )
        var calendar = Calendar.getInstance()
        if (mode == 0) {
            //Gregorian mode
            var date = SimpleDateFormat("MMMM", Locale.getDefault()).parse(monthPicker.currentItem)
            calendar.time = date
            calendar.set(Calendar.DAY_OF_MONTH, dayPicker.currentItem.toString().toInt())
            calendar.set(Calendar.YEAR, yearPicker.currentItem.toString().toInt())
        } else {
            //Hebrew mode
            var jc = JewishCalendar(calendar);
            // The month number is the list index + 1, so it uses the same Nisan = 1 numbering as
            // JewishCalendar: "Adar I" is month 12 like "Adar", and "Adar II" is 13.
            jc.setJewishDate(
                yearPicker.currentItem.toString()
                    .toInt(),
                jewishMonths.indexOf(monthPicker.currentItem.toString().removeSuffix(" I")) + 1,
                dayPicker.currentItem.toString().toInt()
            )

            // gregorianCalendar turns the Hebrew date into the Calendar used for the rest of the
            // method.
            calendar = jc.gregorianCalendar
        }
        // A negative position means the adapter has no page for that month yet. addMonth adds one,
        // and the position is looked up again.
        var position = calendarAdapter.getPosition(calendar.time)
        if (position < 0) {
            calendarAdapter.addMonth(calendar.timeInMillis)
            position = calendarAdapter.getPosition(calendar.time)
        }
        viewPager.setCurrentItem(position)
        showInfo(calendar.timeInMillis)
        // Searches only the pages currently created. break ends only the inner loop, so each
        // created page selects at most its first cell with the same year, month and day.
        for (index in 0 until viewPager.childCount) {
            val view = viewPager.getChildAt(index)
            var controller = view as CalendarView
            for (index in 0 until controller.childCount) {
                var childView = controller.getChildAt(index) as CalendarItemView
                var itemCal = Calendar.getInstance()
                itemCal.setTimeInMillis(childView.millis)
                if (calendar.get(Calendar.DAY_OF_MONTH) == itemCal.get(Calendar.DAY_OF_MONTH) &&
                    calendar.get(Calendar.MONTH) == itemCal.get(Calendar.MONTH) &&
                    calendar.get(Calendar.YEAR) == itemCal.get(Calendar.YEAR)
                ) {
                    controller.setCurrentSelectedView(childView)
                    break
                }
            }
        }
    }

    /**
     * Same flow as showPickedDate using the current moment, so the pager, the panel and the
     * selection all show today.
     */
    private fun showToday() {
        var calendar = Calendar.getInstance()
        var position = calendarAdapter.getPosition(calendar.time)
        if (position < 0) {
            calendarAdapter.addMonth(calendar.timeInMillis)
            position = calendarAdapter.getPosition(calendar.time)
        }
        viewPager.setCurrentItem(position)
        showInfo(calendar.timeInMillis)
        for (index in 0 until viewPager.childCount) {
            val view = viewPager.getChildAt(index)
            var controller = view as CalendarView
            for (index in 0 until controller.childCount) {
                var childView = controller.getChildAt(index) as CalendarItemView
                var itemCal = Calendar.getInstance()
                itemCal.setTimeInMillis(childView.millis)
                if (calendar.get(Calendar.DAY_OF_MONTH) == itemCal.get(Calendar.DAY_OF_MONTH) &&
                    calendar.get(Calendar.MONTH) == itemCal.get(Calendar.MONTH) &&
                    calendar.get(Calendar.YEAR) == itemCal.get(Calendar.YEAR)
                ) {
                    controller.setCurrentSelectedView(childView)
                    break
                }
            }
        }
    }

    /**
     * Hides the events sheet first so only one sheet is open. If the picker is already expanded,
     * it is set hidden and then expanded again in the same call; otherwise it is simply expanded.
     */
    private fun showPicker() {
        bottomSheetEvents!!.state = BottomSheetBehavior.STATE_HIDDEN
        if (bottomSheetPicker!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetPicker!!.state = BottomSheetBehavior.STATE_HIDDEN
            bottomSheetPicker!!.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetPicker!!.state = BottomSheetBehavior.STATE_EXPANDED

        }
    }

    /**
     * Installs the first adapter in Gregorian mode at page COUNT_PAGE. The adapter is assigned
     * before the year labels are set, because setting previousYear runs the watcher, which reads
     * calendarAdapter. Both outcomes of getHebcal end here, so the progress bar is hidden here
     * too.
     */
    private fun initCalendar() {
        calendarAdapter =
            CalendarAdapter(activity?.supportFragmentManager, 0, this@CalendarFragment);
        viewPager.setAdapter(calendarAdapter);
        calendarAdapter.setOnFragmentListener(this)
        calendarAdapter.setNumOfMonth(COUNT_PAGE);
        viewPager.setCurrentItem(COUNT_PAGE)
        recyclerTabLayout.setUpWithAdapter(CustomRecyclerViewAdapter(viewPager));
        previousYear.text = "${calendarAdapter.getYearDisplayed(COUNT_PAGE) - 1}"
        nextYear.text = "${calendarAdapter.getYearDisplayed(COUNT_PAGE) + 1}"
        progressBar.visibility = View.GONE
    }

    /**
     * Fetches the current year's events and chooses the zone ID sent with them. When the default
     * zone's ID starts with "Etc", the first ID from getAvailableIDs that is not an Etc zone and
     * has the same rules replaces it. If none matches, the Etc ID stays. The locale, language code
     * and coordinates are read as in updateHebcal.
     */
    private fun getHebcal() {
        var calendar = Calendar.getInstance()
        val prefs = activity?.getSharedPreferences(
            "initialisation",
            Context.MODE_PRIVATE
        )
        val locale = prefs?.getString("locale", "hu")!!
        var lang = "hu"
        if (locale.compareTo("en", true) == 0) {
            lang = "s"
        }

        var latitude = prefs!!.getFloat("latitude", 47.93936F)
        var longitude = prefs.getFloat("longitude", 33.438953F)
        tzid = calendar.timeZone.id // the ID is fine
        if (tzid.startsWith(("Etc"))) { // Check for a generic "Etc" zone
            var tzNames: Array<out String>? = TimeZone.getAvailableIDs()
            var correctTz: String? = null
            for (i in 0 until tzNames!!.size) { // Search for a time zone that has the same rules
                if (!tzNames[i].startsWith("Etc")) {
                    var timeZone: TimeZone? = TimeZone.getTimeZone(tzNames[i])
                    if (calendar.timeZone.hasSameRules(timeZone)) {
                        correctTz = tzNames[i] // If found, useful name
                        tzid = correctTz
                        break;
                    }
                }
            }
        }
        // The current year is recorded before the request. When initCalendar later sets the labels
        // and fires the watcher, that year is not fetched again if the opening page falls in it.
        years.add(calendar.get(Calendar.YEAR))
        progressBar.visibility = View.VISIBLE
        var getHebcalDisposable = hebcalService.getHebcalEvents(
            calendar.get(Calendar.YEAR),
            latitude,
            longitude,
            tzid,
            lang
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // On success the response list replaces hebcalItems, and the pager is built
                    // with the events already in place.
                    hebcalItems = it.items!! as ArrayList<HebcalItem>
                    initCalendar()
                },
                {
                    it.printStackTrace()
                    // On failure the pager is still built, but with an empty list, so getInfo
                    // returns "0" for every day.
                    hebcalItems = arrayListOf()
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity, getString(R.string.cant_get_events), Toast.LENGTH_LONG)
                        .show()
                    initCalendar()
                }
            )
        viewDisposables.add(getHebcalDisposable)

    }

    /**
     * Matches the pager height to a page's root view. Views not yet laid out (height 0) are
     * skipped. The first real height is applied at once; later ones are animated over 200 ms, for
     * example from 600 to 720 px, with each intermediate value written into the layout params.
     */
    fun resizeHeight(mRootView: View) {
        if (mRootView.height < 1)
            return
        var params = viewPager.layoutParams

        // A height of 0, or a negative MATCH_PARENT or WRAP_CONTENT constant, counts as not sized
        // yet.
        if (params.height <= 0) {
            params.height = mRootView.height
            viewPager.setLayoutParams(params)
        }  else {
            var anim = ValueAnimator.ofInt(viewPager.getLayoutParams().height, mRootView.height)
            anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    var value: Int = valueAnimator.animatedValue as Int
                    var layoutParams: ViewGroup.LayoutParams = viewPager.getLayoutParams()
                    layoutParams.height = value
                    viewPager.setLayoutParams(layoutParams)
                }
            })
            anim.setDuration(200)
            anim.start()


        }
    }

    /**
     * Encodes a day's most important event as a string for a day cell. The levels are candles 5,
     * havdalah 4, parashat 3, holiday 2 and roshchodesh 1, and an item can only raise the level.
     * Candles and havdalah append ";" and the item's full date. A day with a parashat and a
     * havdalah item gives "4;" plus the havdalah date, in either order. An empty list, or a day
     * with no events, gives "0".
     */
    fun getInfo(millis: Long): String {
        if (hebcalItems.isEmpty()) {
            return "0"
        }
        var calendar = Calendar.getInstance()
        calendar.setTimeInMillis(millis)
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        var level = 0
        var data = ""
        for (item: HebcalItem in hebcalItems) {
            // Items are matched by comparing the first ten characters of their date with the day
            // formatted as yyyy-MM-dd in the default time zone, so an item date must start in that
            // form.
            var fDate = item.date!!.substring(0, 10)
            var currDate = simpleDateFormat.format(calendar.time)
            if (fDate.compareTo(currDate) == 0) {
                var category = item.category!!
                if (category.compareTo("candles") == 0 && level < 5) {
                    level = 5
                    data = ";${item.date}"
                }
                if (category.compareTo("havdalah") == 0 && level < 4) {
                    level = 4
                    data = ";${item.date}"
                }
                if (category.compareTo("parashat") == 0 && level < 3) {
                    level = 3
                    data = ""
                }
                if (category.compareTo("holiday") == 0 && level < 2) {
                    level = 2
                    data = ""
                }
                if (category.compareTo("roshchodesh") == 0 && level < 1) {
                    level = 1
                    data = ""
                }
            }
        }
        return "${level}${data}"
    }

    // Shows the events panel for the given day
    fun showInfo(millis: Long) {
        // Collects the items dated on the given day, using the same prefix match as getInfo, and
        // passes them to fillEventsPanel. An empty list still opens the panel, showing only the
        // two dates.
        var todayItems = ArrayList<HebcalItem>()
        var currCalendar = Calendar.getInstance()
        currCalendar.timeInMillis = millis
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        if(hebcalItems.isNotEmpty()) {
            for (item: HebcalItem in hebcalItems) {
                var fDate = item.date!!.substring(0, 10)
                var currDate = simpleDateFormat.format(currCalendar.time)
                if (fDate.compareTo(currDate) == 0) {
                    todayItems.add(item)
                }
            }
        }

        fillEventsPanel(millis, todayItems)
    }

    /**
     * Hides the picker, then toggles the events sheet: expanded becomes collapsed, and any other
     * state becomes expanded. Every block is hidden first so nothing from a previously shown day
     * remains, and only categories present for this day reappear.
     */
    private fun fillEventsPanel(millis: Long, todayItems: ArrayList<HebcalItem>) {
        bottomSheetPicker!!.state = BottomSheetBehavior.STATE_HIDDEN
        if(bottomSheetEvents!!.state != BottomSheetBehavior.STATE_EXPANDED){
            bottomSheetEvents!!.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetEvents!!.state = BottomSheetBehavior.STATE_COLLAPSED

        }
        panelCandlesBlock.visibility = View.GONE
        panelParashatBlock.visibility = View.GONE
        panelHavdalahBlock.visibility = View.GONE
        panelHolidayBlock.visibility = View.GONE
        panelRoshchodeshBlock.visibility = View.GONE
        var calendar = Calendar.getInstance()
        calendar.setTimeInMillis(millis)
        var simpleDateFormat = SimpleDateFormat("dd MMMM", Locale.getDefault())
        var jc = JewishCalendar();
        jc.setDate(calendar);
        // With the switch on (Hebrew mode), the Hebrew date is the first line and the Gregorian
        // "dd MMMM" the second; otherwise the order is reversed.
        if (switchMode.isChecked) {
            panelDate1.text =
                "${jc.jewishDayOfMonth} ${getJewishMonthName(jc.jewishMonth, jc.jewishYear)}"
            panelDate2.text = "${simpleDateFormat.format(calendar.time)}"
        } else {
            panelDate1.text = "${simpleDateFormat.format(calendar.time)}"
            panelDate2.text =
                "${jc.jewishDayOfMonth} ${getJewishMonthName(jc.jewishMonth, jc.jewishYear)}"

        }
        if (todayItems.isNotEmpty()) {
            var parashatText = ""
            var holidayText = ""
            var roshchodeshText = ""
            var category: String? = null
            // The candle and havdalah blocks show the title of the last matching item. Parashat,
            // holiday and Rosh Chodesh text builds up in local strings, and the HTML is rendered
            // again after each item, so each block ends up holding all of that category's items
            // for the day.
            for (item: HebcalItem in todayItems) {
                category = item.category
                if (category != null && category.compareTo("candles") == 0) {
                    panelCandlesBlock.visibility = View.VISIBLE
                    panelCandles.text = item.title!!
                } else if (category != null && category.compareTo("parashat") == 0) {
                    panelParashatBlock.visibility = View.VISIBLE
                    // Each leyning part that is present is appended on its own line; null or empty
                    // parts are skipped.
                    parashatText += "<b>${item.title!!}:</b><br><br>"
                    if (!item.leyning?.ley1.isNullOrEmpty()) {
                        parashatText += "${item.leyning?.ley1}<br>"
                    }
                    if (!item.leyning?.ley2.isNullOrEmpty()) {
                        parashatText += "${item.leyning?.ley2}<br>"
                    }
                    if (!item.leyning?.ley3.isNullOrEmpty()) {
                        parashatText += "${item.leyning?.ley3}<br>"
                    }
                    if (!item.leyning?.ley4.isNullOrEmpty()) {
                        parashatText += "${item.leyning?.ley4}<br>"
                    }
                    if (!item.leyning?.ley5.isNullOrEmpty()) {
                        parashatText += "${item.leyning?.ley5}<br>"
                    }
                    if (!item.leyning?.ley6.isNullOrEmpty()) {
                        parashatText += "${item.leyning?.ley6}<br>"
                    }
                    if (!item.leyning?.ley7.isNullOrEmpty()) {
                        parashatText += "${item.leyning?.ley7}<br>"
                    }
                    if (!item.leyning?.maftir.isNullOrEmpty()) {
                        parashatText += "<br><b>${getString(R.string.maftir)}:</b><br>${item.leyning?.maftir}<br>"
                    }
                    if (!item.leyning?.torah.isNullOrEmpty()) {
                        parashatText += "<br><b>${getString(R.string.torah)}:</b><br>${item.leyning?.torah}<br>"
                    }

                    if (!item.leyning?.haftarah.isNullOrEmpty()) {
                        parashatText += "<br><b>${getString(R.string.haftarah)}:</b><br>${item.leyning?.haftarah}<br>"
                    }
                    val prefs = activity?.getSharedPreferences(
                        "initialisation",
                        Context.MODE_PRIVATE
                    )
                    // A missing locale counts as Hungarian, as in the event requests.
                    val locale = prefs?.getString("locale", "hu")
                    // Only a "hu" locale, compared case-insensitively, translates the book names.
                    // When the activity is missing, locale is null and the text stays in English.
                    if (locale?.compareTo("hu", true) == 0) {
                        parashatText = translateParashatToHu(parashatText)
                    }

                    // Html.FROM_HTML_MODE_COMPACT exists from API 24; older versions use the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        panelParashat.text = Html.fromHtml(
                            parashatText,
                            Html.FROM_HTML_MODE_COMPACT
                        )
                    } else {
                        panelParashat.text = Html.fromHtml(parashatText)
                    }
                } else if (category != null && category.compareTo("havdalah") == 0) {
                    panelHavdalahBlock.visibility = View.VISIBLE
                    panelHavdalah.text = item.title!!
                } else if (category != null && category.compareTo("holiday") == 0) {
                    panelHolidayBlock.visibility = View.VISIBLE
                    var holiday = "<b>${item.title!!}:</b><br><br>${item.memo!!}"
                    // yomtov is compared with true, so a null flag counts as false.
                    if (item.yomtov == true) {
                        holiday += " (Yomtov)"
                    }
                    holidayText += holiday + "<br>"
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        panelHoliday.text =
                            Html.fromHtml(holidayText, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        panelHoliday.text = Html.fromHtml(holidayText)
                    }
                } else if (category != null && category.compareTo("roshchodesh") == 0) {
                    panelRoshchodeshBlock.visibility = View.VISIBLE
                    var roshchodesh = "<b>${item.title!!}:</b><br><br>${item.memo!!}"
                    roshchodeshText += "$roshchodesh<br>"
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        panelRoshchodesh.text =
                            Html.fromHtml(roshchodeshText, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        panelRoshchodesh.text = Html.fromHtml(roshchodeshText)
                    }
                }

            }
        }
    }

    /**
     * Replaces English book names with Hungarian ones by plain substring replacement. "II Samuel"
     * and "II Kings" must come before "I Samuel" and "I Kings", because the shorter names are
     * substrings of the longer ones and would otherwise be replaced inside them first.
     */
    private fun translateParashatToHu(parashatText: String): String {
        return parashatText
            .replace("Genesis", " Brésit")
            .replace("Exodus", "Smot")
            .replace("Leviticus", "Vájikrá")
            .replace("Numbers", "Bámidbár")
            .replace("Deuteronomy", "Dvárim")
            .replace("Joshua", "Jehosuá")
            .replace("Judges", "Bírák")
            .replace("II Samuel", "Sámuel II.")
            .replace("I Samuel", "Sámuel I")
            .replace("Amos", "Ámosz")
            .replace("Malachi", "Malachi")
            .replace("Joel", "Joél")
            .replace("Micah", "Michá")
            .replace("Obadiah", "Ovádjá")
            .replace("Habakkuk", "Chávákuk")
            .replace("Zechariah", "Zecharja")
            .replace("II Kings", "Királyok II.")
            .replace("I Kings", "Királyok I.")
            .replace("Isaiah", "Jesájá")
            .replace("Jeremiah", "Jirmijáhu")
            .replace("Hosea", "Hóseás")
            .replace("Ezekiel", "Jechezkiél")
    }

    /**
     * Takes a touch event and, when the picker sheet is expanded, hides the sheet if the touch's
     * raw point lies outside the sheet's global visible rectangle. Both are screen coordinates, so
     * they can be compared directly.
     */
    fun hideBottomSheetFromOutSide(event: MotionEvent) {
        if( bottomSheetPicker!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            val r = Rect() //will hold the coordinates of Bottom sheet in the screen
            bottomSheetViewgroupPicker.getGlobalVisibleRect(r)
            //check if the click is inside the bottom sheet
            val sheetContains = r.contains(event.rawX.toInt(), event.rawY.toInt())
            //if the click is outside the bottom sheet then close the bottom sheet
            if (!sheetContains) {
                bottomSheetPicker!!.state = BottomSheetBehavior.STATE_HIDDEN;
            }
        }
    }

    /**
     * The cast requires the hosting activity to be MainActivity.
     */
    override fun onResume() {
        super.onResume()
        logToFirebaseViewModule()
        (requireActivity() as MainActivity).setLanguage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() disposes the pending requests so their callbacks do not run after the view is
        // gone, and leaves the container usable for later subscriptions.
        viewDisposables.clear()
    }

    // click back in Activity
    override fun onBackPressed() {
        // Back shows the menu instead of leaving the screen.
        showMenu()
    }


    /**
     * Slides the header down into place from one header height above it, over 200 ms.
     */
    private fun enterAnimation() {
        val animate = TranslateAnimation(Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF,0f)
        animate.duration = 200
        header.startAnimation(animate)
    }

    /**
     * Slides the header up by its own height over 200 ms, the reverse of enterAnimation.
     */
    private fun exitAnimation() {
        val animate = TranslateAnimation(Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,-1f)
        animate.duration = 200
        header.startAnimation(animate)

    }
    /**
     * Clears the whole back stack and replaces the fragment container with a new MenuFragment
     * using fade animations. With no activity, the fragment manager is null, so every transaction
     * step is skipped and only the header animation runs.
     */
    private fun showMenu() {
        exitAnimation()
        val menu = MenuFragment()
        val supportFragmentManager = activity?.supportFragmentManager
        val ft = supportFragmentManager?.beginTransaction()
        supportFragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        ft?.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft?.replace(R.id.fragment_container, menu);
        ft?.commit();
    }

    /**
     * Maps JewishCalendar month numbers (1 = Nisan) to names. In leap years it uses the 13-name
     * list, where month 12 is "Adar I" and 13 is "Adar II"; otherwise it uses the 12-name list,
     * where 12 is "Adar".
     */
    fun getJewishMonthName(monthNumber: Int, year: Int) : String{
        val jewishMonths = arrayOf(
            "Nisan",
            "Iyar",
            "Sivan",
            "Tamuz",
            "Av",
            "Elul",
            "Tishri",
            "Heshvan",
            "Kislev",
            "Tevet",
            "Shevat",
            "Adar I",
            "Adar II"
        )

        val jewishMonthsShort = arrayOf(
            "Nisan",
            "Iyar",
            "Sivan",
            "Tamuz",
            "Av",
            "Elul",
            "Tishri",
            "Heshvan",
            "Kislev",
            "Tevet",
            "Shevat",
            "Adar"
        )
        return if (hebrewLeapYear(year)) jewishMonths[monthNumber-1] else jewishMonthsShort[monthNumber-1]
    }

    /**
     * A year is a leap year when (7y + 1) mod 19 is below 7. For 5784, 7·5784 + 1 = 40489 =
     * 19·2131, remainder 0, so it is a leap year; for 5785 the remainder is 7, so it is not.
     */
    fun hebrewLeapYear(year: Int): Boolean {
        return (year * 7 + 1) % 19 < 7
    }
}
