package sk.calderen.chabad

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.kosherjava.zmanim.ZmanimCalendar
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar
import com.kosherjava.zmanim.util.GeoLocation
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.calderen.chabad.adapter.CalendarAdapter
import sk.calderen.chabad.model.pojo.HebcalItem
import sk.calderen.chabad.ui.CalendarFragment
import sk.calderen.chabad.ui.MainActivity
import sk.calderen.chabad.ui.MenuFragment
import sk.calderen.chabad.ui.customview.CalendarItemView
import sk.calderen.chabad.ui.customview.CalendarView
import sk.calderen.chabad.ui.customview.CustomCalendarFragment

@RunWith(RobolectricTestRunner::class)
class CalendarTest {

    // Budapest, stored as the app's location.
    private val lat = 47.4979f
    private val lon = 19.0402f
    private val ymd = SimpleDateFormat("yyyy-MM-dd")

    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun openCalendar(): Pair<MainActivity, CalendarFragment> {
        RuntimeEnvironment.getApplication().getSharedPreferences("initialisation", Context.MODE_PRIVATE).edit()
            .putString("locale", "en").putFloat("latitude", lat).putFloat("longitude", lon).commit()
        val main = StandIns.launch()
        main.findViewById<View>(R.id.calendarButton).performClick()
        assertTrue(StandIns.idleUntil(30000) { main.calendar()?.viewPager?.adapter != null && page(main) != null })
        return main to main.calendar()!!
    }

    private fun MainActivity.calendar() = screen() as? CalendarFragment

    /** The month page the pager shows. */
    private fun page(main: MainActivity): CalendarView? = main.supportFragmentManager.fragments
        .filterIsInstance<CustomCalendarFragment>().lastOrNull { it.isAdded && it.userVisibleHint && it.view != null }
        ?.view as CalendarView?

    private fun days(main: MainActivity) = page(main)!!.children.map { it as CalendarItemView }.filter { !it.isStaticText }.toList()

    private fun cell(main: MainActivity, date: Calendar) = days(main).first { ymd.format(it.millis) == ymd.format(date.time) }

    private fun icon(cell: CalendarItemView): Int? = cell.findViewById<ImageView>(R.id.event)
        .takeIf { it.visibility == View.VISIBLE }?.let { shadowOf(it.drawable).createdFromResId }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun tabs(f: CalendarFragment) = f.recyclerTabLayout.children.map { text(it, R.id.title) }.toList()

    private fun CalendarFragment.events() = BottomSheetBehavior.from(requireView().findViewById<View>(R.id.calendar_panel_layout)).state

    private fun CalendarFragment.items(date: Calendar, category: String) =
        hebcalItems.filter { it.date!!.startsWith(ymd.format(date.time)) && it.category == category }

    private fun cal(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }

    /** Swipes to the month holding this date. */
    private fun showMonthOf(main: MainActivity, f: CalendarFragment, date: Calendar) {
        f.viewPager.currentItem = f.calendarAdapter.getPosition(date.time)
        assertTrue(StandIns.idleUntil { days(main).any { ymd.format(it.millis) == ymd.format(date.time) } })
    }

    private fun hebrewName(c: Calendar) = JewishCalendar(c).let { CalendarAdapter.getJewishMonthName(it.jewishMonth, it.jewishYear) }

    @Test
    fun job1_currentMonthWithEventIconsAndCandleTimes() {
        val (main, f) = openCalendar()
        val today = Calendar.getInstance()
        assertTrue(StandIns.idleUntil { tabs(f).isNotEmpty() })
        assertTrue(tabs(f).contains(SimpleDateFormat("LLLL", Locale.ENGLISH).format(today.time).uppercase()))
        val month = days(main).filter { cal(it.millis).get(Calendar.MONTH) == today.get(Calendar.MONTH) }
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), month.size)
        assertEquals(View.VISIBLE, cell(main, today).findViewById<View>(R.id.today).visibility)
        val zmanim = ZmanimCalendar(GeoLocation("", lat.toDouble(), lon.toDouble(), TimeZone.getDefault()))
        for (friday in month.filter { cal(it.millis).get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY }) {
            assertEquals(R.drawable.candle, icon(friday))
            // Candle lighting for the stored place: 18 minutes before its sunset.
            zmanim.calendar = cal(friday.millis)
            val candles = SimpleDateFormat("HH:mm").format(zmanim.sunset.time - 18 * 60000)
            assertEquals(candles, text(friday, R.id.candleTime))
        }
        assertTrue(month.any { icon(it) == R.drawable.havdalah && text(it, R.id.candleTime).matches(Regex("\\d\\d:\\d\\d")) })
        assertTrue(month.any { icon(it) == null })
    }

    @Test
    fun job2_tappedDayShowsItsDatesAndEvents() {
        val (main, f) = openCalendar()
        val first = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        fun firstOf(category: String) = cal(ymd.parse(f.hebcalItems.first { it.category == category && it.date!! >= ymd.format(first.time) }.date!!.take(10))!!.time)
        val friday = firstOf("candles").apply { while (get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) add(Calendar.DATE, 1) }
        val saturday = (friday.clone() as Calendar).apply { add(Calendar.DATE, 1) }
        for (day in listOf(friday, saturday, firstOf("holiday"), firstOf("roshchodesh"))) {
            showMonthOf(main, f, day)
            cell(main, day).performClick()
            assertTrue(StandIns.idleUntil { f.events() == BottomSheetBehavior.STATE_EXPANDED })
            val panel = f.requireView()
            val jc = JewishCalendar(day)
            assertEquals(SimpleDateFormat("dd MMMM", Locale.ENGLISH).format(day.time), text(panel, R.id.panelDate1))
            assertEquals("${jc.jewishDayOfMonth} ${hebrewName(day)}", text(panel, R.id.panelDate2))
            for ((category, block) in listOf("candles" to R.id.panelCandlesBlock, "parashat" to R.id.panelParashatBlock,
                    "havdalah" to R.id.panelHavdalahBlock, "holiday" to R.id.panelHolidayBlock, "roshchodesh" to R.id.panelRoshchodeshBlock)) {
                assertEquals(category, f.items(day, category).isNotEmpty(), panel.findViewById<View>(block).visibility == View.VISIBLE)
            }
            f.items(day, "candles").forEach { assertEquals(it.title, text(panel, R.id.panelCandles)) }
            f.items(day, "havdalah").forEach { assertEquals(it.title, text(panel, R.id.panelHavdalah)) }
            f.items(day, "holiday").forEach { assertTrue(text(panel, R.id.panelHoliday).contains("${it.title}:\n\n${it.memo}")) }
            f.items(day, "roshchodesh").forEach { assertTrue(text(panel, R.id.panelRoshchodesh).contains(it.memo!!)) }
            f.items(day, "parashat").forEach {
                val readings = text(panel, R.id.panelParashat)
                assertTrue(readings, readings.startsWith("${it.title}:") && readings.contains("Maftir:") &&
                        readings.contains("Torah:\n${it.leyning!!.torah}") && readings.contains("Haftarah:"))
            }
            cell(main, day).performClick()
            assertTrue(StandIns.idleUntil { f.events() == BottomSheetBehavior.STATE_COLLAPSED })
        }
        assertTrue(listOf(friday, saturday).all { f.items(it, "candles").isNotEmpty() || f.items(it, "parashat").isNotEmpty() })
    }

    @Test
    fun job3_switchToHebrewAndBack() {
        val (main, f) = openCalendar()
        val today = Calendar.getInstance()
        val jc = JewishCalendar(today)
        f.requireView().findViewById<View>(R.id.switchLang).performClick()
        assertTrue(StandIns.idleUntil { page(main) != null && tabs(f).contains(hebrewName(today).uppercase()) })
        // The page is today's Hebrew month: its days run 1..length, today under its Hebrew day number.
        val inMonth = days(main).filter { JewishCalendar(cal(it.millis)).jewishMonth == jc.jewishMonth }
        assertEquals((1..jc.daysInJewishMonth).map { "$it" }, inMonth.map { text(it, R.id.textView1) })
        assertEquals("${jc.jewishDayOfMonth}", text(cell(main, today), R.id.textView1))
        // The wheel lists a common year's twelve names: it has no Adar I / Adar II to show.
        if (!hebrewName(today).startsWith("Adar ")) assertEquals(hebrewName(today), f.monthPicker.currentItem)
        assertEquals("${jc.jewishDayOfMonth}", f.dayPicker.currentItem)
        assertEquals("${jc.jewishYear}", f.yearPicker.currentItem)

        f.requireView().findViewById<View>(R.id.switchLang).performClick()
        val monthName = SimpleDateFormat("MMMM", Locale.ENGLISH).format(today.time)
        assertTrue(StandIns.idleUntil { page(main) != null && tabs(f).contains(monthName.uppercase()) })
        assertEquals("${today.get(Calendar.DAY_OF_MONTH)}", text(cell(main, today), R.id.textView1))
        assertEquals(monthName, f.monthPicker.currentItem)
        assertEquals(SimpleDateFormat("dd").format(today.time), f.dayPicker.currentItem)
        assertEquals("${today.get(Calendar.YEAR)}", f.yearPicker.currentItem)
    }

    @Test
    fun job4_pickerGoesToDateAndToday() {
        val (main, f) = openCalendar()
        val view = f.requireView()
        fun pickAndGo(month: String, day: Int, year: Int, expected: Calendar) {
            view.findViewById<View>(R.id.shareButton).performClick()
            assertTrue(StandIns.idleUntil { BottomSheetBehavior.from(view.findViewById<View>(R.id.picker_panel_layout)).state == BottomSheetBehavior.STATE_EXPANDED })
            f.monthPicker.scrollToValue(month)
            f.dayPicker.scrollToValue("$day")
            f.yearPicker.scrollToValue("$year")
            view.findViewById<View>(R.id.goToDate).performClick()
            assertTrue(StandIns.idleUntil { f.events() == BottomSheetBehavior.STATE_EXPANDED && page(main)?.children?.any {
                (it as CalendarItemView).millis.let { m -> ymd.format(m) == ymd.format(expected.time) } } == true })
            assertEquals(SimpleDateFormat("dd MMMM", Locale.ENGLISH).format(expected.time), text(view, R.id.panelDate1).takeIf { f.mode == 0 } ?: text(view, R.id.panelDate2))
        }
        val target = Calendar.getInstance().apply { add(Calendar.MONTH, 3); set(Calendar.DAY_OF_MONTH, 15) }
        pickAndGo(SimpleDateFormat("MMMM").format(target.time), 15, target.get(Calendar.YEAR), target)
        // Years beyond the loaded months: the month is added and its year's events loaded.
        target.add(Calendar.YEAR, 5)
        pickAndGo(SimpleDateFormat("MMMM").format(target.time), 15, target.get(Calendar.YEAR), target)
        assertTrue(StandIns.idleUntil { page(main)?.let { days(main).any { icon(it) == R.drawable.candle } } == true })

        view.findViewById<View>(R.id.switchLang).performClick()
        assertTrue(StandIns.idleUntil { f.mode == 1 && page(main) != null })
        // A Hebrew month a few months on whose name the picker lists (not Adar I/II).
        val jc = JewishCalendar(Calendar.getInstance())
        jc.setJewishDate(jc.jewishYear, jc.jewishMonth, 10)
        jc.forward(Calendar.MONTH, 2)
        while (jc.jewishMonth > 11 && jc.isJewishLeapYear) jc.forward(Calendar.MONTH, 1)
        pickAndGo(CalendarAdapter.getJewishMonthName(jc.jewishMonth, jc.jewishYear), 10, jc.jewishYear, jc.gregorianCalendar)

        view.findViewById<View>(R.id.goToday).performClick()
        val today = Calendar.getInstance()
        assertTrue(StandIns.idleUntil { page(main)?.let { cell(main, today) } != null })
        assertEquals(SimpleDateFormat("dd MMMM", Locale.ENGLISH).format(today.time), text(view, R.id.panelDate2))
        assertTrue(tabs(f).contains(hebrewName(today).uppercase()))
    }

    @Test
    fun job5_pagingPastBothEndsAddsMonthsAndLoadsYearsOnce() {
        val (main, f) = openCalendar()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val count = f.calendarAdapter.count
        f.viewPager.currentItem = 0
        assertTrue(StandIns.idleUntil { f.calendarAdapter.count == count + 12 && f.hebcalItems.any { it.date!!.startsWith("${year - 1}") } })
        assertEquals(12, f.viewPager.currentItem)
        val before = Calendar.getInstance().apply { add(Calendar.MONTH, -12) }
        assertEquals(SimpleDateFormat("LLLL", Locale.ENGLISH).format(before.time).uppercase(), f.calendarAdapter.getMonthDisplayed(12))
        assertTrue(StandIns.idleUntil { page(main) != null && days(main).any { icon(it) == R.drawable.candle } })
        assertEquals("${year - 2}", text(f.requireView(), R.id.previous_year))

        f.viewPager.currentItem = f.calendarAdapter.count - 1
        assertTrue(StandIns.idleUntil { f.calendarAdapter.count == count + 24 && f.hebcalItems.any { it.date!!.startsWith("${year + 1}") } })
        assertEquals(f.calendarAdapter.count - 13, f.viewPager.currentItem)
        assertTrue(StandIns.idleUntil { page(main) != null && days(main).any { icon(it) == R.drawable.candle } })
        // Back into a year already loaded: nothing is fetched twice.
        f.viewPager.currentItem = 12
        StandIns.idleUntil(2000) { false }
        assertEquals(f.hebcalItems.size, f.hebcalItems.distinctBy { it.date + it.title }.size)
    }

    @Test
    fun job6_hebcalUnreachableShowsToastAndNoEvents() {
        RuntimeEnvironment.getApplication().getSharedPreferences("initialisation", Context.MODE_PRIVATE).edit()
            .putString("locale", "en").commit()
        val main = StandIns.launch()
        // The calendar's Hebcal client, made when its screen opens, connects through a dead proxy.
        val saved = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        })
        try {
            main.findViewById<View>(R.id.calendarButton).performClick()
            assertTrue(StandIns.idleUntil { main.calendar()?.view != null })
        } finally {
            ProxySelector.setDefault(saved)
        }
        assertTrue(StandIns.idleUntil(30000) { ShadowToast.getTextOfLatestToast() == "Could not load the events." })
        assertTrue(StandIns.idleUntil { page(main) != null })
        assertTrue(days(main).isNotEmpty() && days(main).all { icon(it) == null })
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun job7_backAndMenuButtonReturnToTheMenu() {
        val (main, _) = openCalendar()
        main.onBackPressed()
        assertTrue(StandIns.idleUntil { main.screen() is MenuFragment })
        main.findViewById<View>(R.id.calendarButton).performClick()
        assertTrue(StandIns.idleUntil { main.calendar()?.view != null })
        main.calendar()!!.requireView().findViewById<View>(R.id.menuButton).performClick()
        assertTrue(StandIns.idleUntil { main.screen() is MenuFragment })
    }

    @Test
    fun getInfoRanksCandlesHavdalahParashatHolidayRoshChodesh() {
        val f = CalendarFragment()
        val day = ymd.parse("2024-03-08")!!.time
        assertEquals("0", f.getInfo(day))
        fun item(category: String, date: String = "2024-03-08") =
            Gson().fromJson("""{"title":"t","date":"$date","category":"$category"}""", HebcalItem::class.java)
        val candles = item("candles", "2024-03-08T17:24:00+01:00")
        val havdalah = item("havdalah", "2024-03-08T18:35:00+01:00")
        val rest = listOf(item("roshchodesh"), item("holiday"), item("parashat"))
        f.hebcalItems = arrayListOf(*rest.toTypedArray(), havdalah, candles, item("candles", "2024-03-09T18:00:00+01:00"))
        assertEquals("5;2024-03-08T17:24:00+01:00", f.getInfo(day))
        f.hebcalItems = arrayListOf(candles, havdalah, *rest.reversed().toTypedArray())
        assertEquals("5;2024-03-08T17:24:00+01:00", f.getInfo(day))
        f.hebcalItems = arrayListOf(*rest.toTypedArray(), havdalah)
        assertEquals("4;2024-03-08T18:35:00+01:00", f.getInfo(day))
        f.hebcalItems = ArrayList(rest)
        assertEquals("3", f.getInfo(day))
        f.hebcalItems = ArrayList(rest.take(2).reversed())
        assertEquals("2", f.getInfo(day))
        f.hebcalItems = ArrayList(rest.take(1))
        assertEquals("1", f.getInfo(day))
        assertEquals("0", f.getInfo(ymd.parse("2024-03-07")!!.time))
    }

    @Test
    fun hebrewMonthNamesInLeapAndCommonYears() {
        val f = CalendarFragment()
        // 5784 is a leap year (Adar I and Adar II), 5785 a common one (Adar).
        for (name: (Int, Int) -> String in listOf(f::getJewishMonthName, CalendarAdapter::getJewishMonthName)) {
            assertEquals("Adar I", name(12, 5784))
            assertEquals("Adar II", name(13, 5784))
            assertEquals("Adar", name(12, 5785))
            assertEquals("Nisan", name(1, 5785))
            assertEquals("Tishri", name(7, 5784))
        }
        assertTrue(f.hebrewLeapYear(5784) && f.hebrewLeapYear(5787) && !f.hebrewLeapYear(5785) && !f.hebrewLeapYear(5786))
    }
}
