/*
 * Robolectric tests of CalendarFragment, reached from the menu with Budapest stored as the
 * location. They cover the month grid with event icons and candle times, the day panel filled from
 * hebcalItems, the Gregorian/Hebrew switch, the date picker and the today button, paging past
 * either end of the pager, a failing Hebcal connection, and leaving the screen. Two tests call
 * getInfo and the month-name helpers on a bare CalendarFragment. days() reads the cells of the
 * CalendarView that the shown page holds. Expected values come from the zmanim library's
 * JewishCalendar and ZmanimCalendar.
 */
package sk.calderen.chabad

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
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
    private val lat = 47.4979
    private val lon = 19.0402
    /**
     * launch sets main and openCalendar sets f; each test calls them in that order before using
     * the helpers.
     */
    private lateinit var main: MainActivity
    private lateinit var f: CalendarFragment

    /** Generous: the pages are heavy and the CPU is shared. */
    private fun await(condition: () -> Boolean) = StandIns.idleUntil(30000, condition)

    /**
     * With location false no coordinates are written, only the locale.
     */
    private fun launch(location: Boolean = true) {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("initialisation", Context.MODE_PRIVATE).edit()
        if (location) prefs.putFloat("latitude", lat.toFloat()).putFloat("longitude", lon.toFloat())
        prefs.putString("locale", "en").commit()
        main = StandIns.launch()
    }

    private fun openCalendar() {
        main.findViewById<View>(R.id.calendarButton).performClick()
        // This first waits for the calendar screen to have a view, then waits for the pager to get
        // its adapter.
        assertTrue(await { (screen() as? CalendarFragment)?.view != null })
        f = screen() as CalendarFragment
        assertTrue(await { f.viewPager.adapter != null }) // once Hebcal answered, or failed
    }

    private fun screen() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The days of the month page the pager shows (none while it has no page). */
    private fun days() = main.supportFragmentManager.fragments.filterIsInstance<CustomCalendarFragment>()
        .lastOrNull { it.isAdded && it.userVisibleHint && it.view != null }?.view.let { it as CalendarView? }
        ?.children?.map { it as CalendarItemView }?.filter { !it.isStaticText }?.toList() ?: emptyList()

    /**
     * Matching is by yyyy-MM-dd, so the time of day does not matter; the result is null when the
     * shown page lacks that day.
     */
    private fun cell(date: Calendar) = days().firstOrNull { ymd(it.millis) == ymd(date.timeInMillis) }

    /**
     * Gives the event icon's resource id when the icon is visible, else null; the shadow drawable
     * records the id it was created from.
     */
    private fun icon(cell: CalendarItemView): Int? = cell.findViewById<ImageView>(R.id.event)
        .takeIf { it.visibility == View.VISIBLE }?.let { shadowOf(it.drawable).createdFromResId }

    private fun text(id: Int, v: View = f.requireView()) = v.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = f.requireView().findViewById<View>(id).performClick()

    private fun tabs() = f.recyclerTabLayout.children.map { text(R.id.title, it) }.toList()

    private fun sheet(id: Int) = BottomSheetBehavior.from(f.requireView().findViewById<View>(id)).state

    /**
     * A date string that starts with the day's yyyy-MM-dd matches both plain dates and timestamps
     * such as 2024-03-08T17:24:00+01:00.
     */
    private fun items(date: Calendar, category: String) =
        f.hebcalItems.filter { it.date!!.startsWith(ymd(date.timeInMillis)) && it.category == category }

    private fun ymd(millis: Long) = SimpleDateFormat("yyyy-MM-dd").format(millis)

    private fun format(pattern: String, c: Calendar) = SimpleDateFormat(pattern, Locale.ENGLISH).format(c.time)

    private fun cal(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }

    /**
     * Name of the Hebrew month containing c, using the adapter's own naming.
     */
    private fun hebrewName(c: Calendar) = JewishCalendar(c).let { CalendarAdapter.getJewishMonthName(it.jewishMonth, it.jewishYear) }

    @Test
    fun job1_currentMonthWithEventIconsAndCandleTimes() {
        launch(); openCalendar()
        val today = Calendar.getInstance()
        assertTrue(await { cell(today) != null && tabs().isNotEmpty() })
        // The tab titles are upper-cased month names; LLLL is the standalone month name.
        assertTrue(tabs().contains(format("LLLL", today).uppercase()))
        val month = days().filter { cal(it.millis).get(Calendar.MONTH) == today.get(Calendar.MONTH) }
        // The shown page holds every day of the current month exactly once.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), month.size)
        assertEquals(View.VISIBLE, cell(today)!!.findViewById<View>(R.id.today).visibility)
        val zmanim = ZmanimCalendar(GeoLocation("", lat, lon, TimeZone.getDefault()))
        for (friday in month.filter { cal(it.millis).get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY }) {
            assertEquals(R.drawable.candle, icon(friday))
            // Candle lighting at the stored place: 18 minutes before its sunset.
            zmanim.calendar = cal(friday.millis)
            // Expected: sunset minus 18 × 60000 ms, in HH:mm; a 16:20 sunset gives 16:02.
            assertEquals(SimpleDateFormat("HH:mm").format(zmanim.sunset.time - 18 * 60000), text(R.id.candleTime, friday))
        }
        // At least one day of the month has the havdalah icon with an HH:mm time, and at least one
        // has no icon.
        assertTrue(month.any { icon(it) == R.drawable.havdalah && text(R.id.candleTime, it).matches(Regex("\\d\\d:\\d\\d")) })
        assertTrue(month.any { icon(it) == null })
    }

    @Test
    fun job2_tappedDayShowsItsDatesAndEvents() {
        launch(); openCalendar()
        // yyyy-MM-dd of the first of this month. These strings sort as text in date order, so >=
        // picks items from that day on, and take(10) keeps only the date part.
        val monthStart = ymd(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis)
        val blocks = mapOf("candles" to R.id.panelCandlesBlock, "parashat" to R.id.panelParashatBlock,
            "havdalah" to R.id.panelHavdalahBlock, "holiday" to R.id.panelHolidayBlock, "roshchodesh" to R.id.panelRoshchodeshBlock)
        // The first day from this month on with each kind of event; swipe to its month and tap it.
        val dates = blocks.keys.map { c -> f.hebcalItems.first { it.category == c && it.date!! >= monthStart }.date!!.take(10) }
        // A day shared by several categories is visited once, and each visit checks all five
        // blocks.
        for (day in dates.distinct().map { cal(SimpleDateFormat("yyyy-MM-dd").parse(it)!!.time) }) {
            // getPosition maps the day's time to its pager index, and setting currentItem pages
            // there.
            f.viewPager.currentItem = f.calendarAdapter.getPosition(day.time)
            assertTrue(await { cell(day) != null })
            // Tapping a day expands the panel; the second tap further down collapses it.
            cell(day)!!.performClick()
            assertTrue(await { sheet(R.id.calendar_panel_layout) == STATE_EXPANDED })
            assertEquals(format("dd MMMM", day), text(R.id.panelDate1))
            assertEquals("${JewishCalendar(day).jewishDayOfMonth} ${hebrewName(day)}", text(R.id.panelDate2))
            for ((category, block) in blocks) {
                // A block is visible exactly when that day has items of its category, and the
                // category is used as the assertion message.
                assertEquals(category, items(day, category).isNotEmpty(), f.requireView().findViewById<View>(block).visibility == View.VISIBLE)
            }
            items(day, "candles").forEach { assertEquals(it.title, text(R.id.panelCandles)) }
            items(day, "havdalah").forEach { assertEquals(it.title, text(R.id.panelHavdalah)) }
            // Holiday and Rosh Chodesh texts hold each item's title, a colon, a blank line and its
            // memo.
            items(day, "holiday").forEach { assertTrue(text(R.id.panelHoliday).contains("${it.title}:\n\n${it.memo}")) }
            items(day, "roshchodesh").forEach { assertTrue(text(R.id.panelRoshchodesh).contains("${it.title}:\n\n${it.memo}")) }
            items(day, "parashat").forEach {
                val readings = text(R.id.panelParashat)
                // The Torah reading text starts with the title and holds the Torah, Maftir and
                // Haftarah lines of the item's leyning.
                assertTrue(readings, readings.startsWith("${it.title}:") && readings.contains("Torah:\n${it.leyning!!.torah}") &&
                        readings.contains("Maftir:\n${it.leyning!!.maftir}") && readings.contains("Haftarah:\n${it.leyning!!.haftarah}"))
            }
            cell(day)!!.performClick()
            assertTrue(await { sheet(R.id.calendar_panel_layout) == STATE_COLLAPSED })
        }
    }

    @Test
    fun job3_switchToHebrewAndBack() {
        launch(); openCalendar()
        val today = Calendar.getInstance()
        val jc = JewishCalendar(today)
        assertTrue(await { cell(today) != null })
        click(R.id.switchLang)
        assertTrue(await { cell(today) != null && tabs().contains(hebrewName(today).uppercase()) })
        // The page is today's Hebrew month: its days run 1..length, today under its Hebrew day number.
        val inMonth = days().filter { JewishCalendar(cal(it.millis)).jewishMonth == jc.jewishMonth }
        // The cells of today's Hebrew month, in grid order, are labelled from 1 up to its length,
        // such as 1..29 or 1..30.
        assertEquals((1..jc.daysInJewishMonth).map { "$it" }, inMonth.map { text(R.id.textView1, it) })
        assertEquals("${jc.jewishDayOfMonth}", text(R.id.textView1, cell(today)!!))
        // The wheel lists a common year's twelve names: it has no Adar I / Adar II to show.
        if (!hebrewName(today).startsWith("Adar ")) assertEquals(hebrewName(today), f.monthPicker.currentItem)
        // The day and year wheels show today's Hebrew day and year as plain numbers.
        assertEquals("${jc.jewishDayOfMonth}", f.dayPicker.currentItem)
        assertEquals("${jc.jewishYear}", f.yearPicker.currentItem)

        click(R.id.switchLang)
        assertTrue(await { cell(today) != null && tabs().contains(format("MMMM", today).uppercase()) })
        assertEquals("${today.get(Calendar.DAY_OF_MONTH)}", text(R.id.textView1, cell(today)!!))
        assertEquals(format("MMMM", today), f.monthPicker.currentItem)
        // In Gregorian mode the day wheel shows two digits, as dd formats them, such as 05.
        assertEquals(format("dd", today), f.dayPicker.currentItem)
        assertEquals("${today.get(Calendar.YEAR)}", f.yearPicker.currentItem)
    }

    @Test
    fun job4_pickerGoesToDateAndToday() {
        launch(); openCalendar()
        assertTrue(await { days().isNotEmpty() })
        fun pickAndGo(month: String, day: Int, year: Int, expected: Calendar) {
            // The share button opens the picker sheet.
            click(R.id.shareButton)
            assertTrue(await { sheet(R.id.picker_panel_layout) == STATE_EXPANDED })
            // Each wheel is scrolled to a value written the way the wheel displays it.
            f.monthPicker.scrollToValue(month)
            f.dayPicker.scrollToValue("$day")
            f.yearPicker.scrollToValue("$year")
            click(R.id.goToDate)
            assertTrue(await { sheet(R.id.calendar_panel_layout) == STATE_EXPANDED && cell(expected) != null })
            // The date is checked on the first panel line in mode 0 and on the second line in
            // Hebrew mode.
            assertEquals(format("dd MMMM", expected), text(if (f.mode == 0) R.id.panelDate1 else R.id.panelDate2))
        }
        // The day is set to 15 after the month is added, so the target is the 15th whatever the
        // month lengths.
        val target = Calendar.getInstance().apply { add(Calendar.MONTH, 3); set(Calendar.DAY_OF_MONTH, 15) }
        pickAndGo(format("MMMM", target), 15, target.get(Calendar.YEAR), target)
        // A year beyond the loaded months: its month is added and that year's events loaded.
        target.add(Calendar.YEAR, 5)
        pickAndGo(format("MMMM", target), 15, target.get(Calendar.YEAR), target)
        assertTrue(await { days().any { icon(it) == R.drawable.candle } })

        click(R.id.switchLang)
        assertTrue(await { f.mode == 1 && days().isNotEmpty() })
        // The 10th of a Hebrew month a few months on, one the wheel lists (not Adar I/II).
        val jc = JewishCalendar(Calendar.getInstance())
        // Starts from the 10th of this Hebrew month and moves two months on. In a leap year the
        // loop steps past months 12 and 13 until it wraps to 1 (Nisan); a common year's month 12
        // is kept.
        jc.setJewishDate(jc.jewishYear, jc.jewishMonth, 10)
        jc.forward(Calendar.MONTH, 2)
        while (jc.jewishMonth > 11 && jc.isJewishLeapYear) jc.forward(Calendar.MONTH, 1)
        pickAndGo(CalendarAdapter.getJewishMonthName(jc.jewishMonth, jc.jewishYear), 10, jc.jewishYear, jc.gregorianCalendar)

        // goToday returns to today, stays in Hebrew mode and opens today's panel.
        click(R.id.goToday)
        val today = Calendar.getInstance()
        assertTrue(await { cell(today) != null && tabs().contains(hebrewName(today).uppercase()) })
        assertEquals(format("dd MMMM", today), text(R.id.panelDate2))
    }

    @Test
    fun job5_pagingPastBothEndsAddsMonthsAndLoadsYearsOnce() {
        launch(); openCalendar()
        assertTrue(await { days().isNotEmpty() })
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val count = f.calendarAdapter.count
        // Paging to index 0 makes the adapter prepend twelve months and load the previous year.
        f.viewPager.currentItem = 0
        assertTrue(await { f.calendarAdapter.count == count + 12 && f.hebcalItems.any { it.date!!.startsWith("${year - 1}") } })
        // Still the month a year back, now at index 12, with last year's events.
        assertEquals(12, f.viewPager.currentItem)
        val yearAgo = Calendar.getInstance().apply { add(Calendar.MONTH, -12) }
        assertTrue(await { cell(yearAgo) != null && days().any { icon(it) == R.drawable.candle } })
        // The previous-year label now reads year − 2.
        assertEquals("${year - 2}", text(R.id.previous_year))

        // Paging to the last index appends twelve more months, 24 over the original count, and
        // loads the next year.
        f.viewPager.currentItem = f.calendarAdapter.count - 1
        assertTrue(await { f.calendarAdapter.count == count + 24 && f.hebcalItems.any { it.date!!.startsWith("${year + 1}") } })
        // The index stays as it was but now lies 13 from the new end: with 36 pages, index 35
        // becomes 48 − 13.
        assertEquals(f.calendarAdapter.count - 13, f.viewPager.currentItem)
        val yearOn = Calendar.getInstance().apply { add(Calendar.MONTH, 12) }
        assertTrue(await { cell(yearOn) != null && days().any { icon(it) == R.drawable.candle } })
        // Back into a year already loaded: nothing is fetched again.
        f.viewPager.currentItem = 12
        // Nothing is fetched, so the progress bar stays hidden.
        assertEquals(View.GONE, f.progressBar.visibility)
        // No item appears twice by date and title, so no year was added twice.
        assertEquals(f.hebcalItems.size, f.hebcalItems.distinctBy { it.date + it.title }.size)
    }

    @Test
    fun job6_hebcalUnreachableShowsToastAndNoEvents() {
        launch(location = false)
        // The calendar's Hebcal client, made as its screen opens, connects through a dead proxy.
        val saved = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI goes through an HTTP proxy on port 1 of the loopback address, which
            // refuses connections.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
        })
        try {
            openCalendar()
        } finally {
            // The default is restored once the screen is open.
            ProxySelector.setDefault(saved)
        }
        assertTrue(await { ShadowToast.getTextOfLatestToast() == "Could not load the events." })
        assertTrue(await { days().isNotEmpty() })
        // With no events, no cell shows an icon.
        assertTrue(days().all { icon(it) == null })
        assertEquals(View.GONE, f.progressBar.visibility)
    }

    @Test
    fun job7_backAndMenuButtonReturnToTheMenu() {
        launch(); openCalendar()
        // System back leaves the calendar for the menu.
        main.onBackPressed()
        assertTrue(await { screen() is MenuFragment })
        openCalendar()
        // The menu button does the same.
        click(R.id.menuButton)
        assertTrue(await { screen() is MenuFragment })

        // The app goes to the background before the events arrive: back in front, the calendar is there.
        main.findViewById<View>(R.id.calendarButton).performClick()
        assertTrue(await { (screen() as? CalendarFragment)?.view != null })
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Pause, then two seconds of idling through a never-true condition, then resume. The
        // fragment is looked up again afterwards in case the screen was rebuilt.
        instrumentation.callActivityOnPause(main)
        StandIns.idleUntil(2000) { false }
        instrumentation.callActivityOnResume(main)
        f = screen() as CalendarFragment
        assertTrue(await { f.viewPager.adapter != null && days().isNotEmpty() })
    }

    @Test
    fun getInfoRanksCandlesHavdalahParashatHolidayRoshChodesh() {
        // A bare fragment that is never attached is enough for getInfo and the name helpers.
        val f = CalendarFragment()
        val day = SimpleDateFormat("yyyy-MM-dd").parse("2024-03-08")!!.time
        // With no items the day's info is "0".
        assertEquals("0", f.getInfo(day))
        fun item(category: String, date: String = "2024-03-08") =
            Gson().fromJson("""{"title":"t","date":"$date","category":"$category"}""", HebcalItem::class.java)
        val candles = item("candles", "2024-03-08T17:24:00+01:00")
        val havdalah = item("havdalah", "2024-03-08T18:35:00+01:00")
        val rest = listOf(item("roshchodesh"), item("holiday"), item("parashat"))
        // The strongest category of the day wins whatever the order; only that day's items count.
        f.hebcalItems = arrayListOf(*rest.toTypedArray(), havdalah, candles, item("candles", "2024-03-09T18:00:00+01:00"))
        // Candles rank 5, and the result appends their timestamp after ";"; the next day's candles
        // item is ignored.
        assertEquals("5;2024-03-08T17:24:00+01:00", f.getInfo(day))
        f.hebcalItems = arrayListOf(candles, havdalah, *rest.reversed().toTypedArray())
        assertEquals("5;2024-03-08T17:24:00+01:00", f.getInfo(day))
        f.hebcalItems = arrayListOf(*rest.toTypedArray(), havdalah)
        // Without candles, havdalah ranks 4, also with its timestamp.
        assertEquals("4;2024-03-08T18:35:00+01:00", f.getInfo(day))
        f.hebcalItems = ArrayList(rest)
        // Lower ranks give only the number: parashat 3, holiday 2 and Rosh Chodesh 1.
        assertEquals("3", f.getInfo(day))
        f.hebcalItems = ArrayList(rest.take(2).reversed())
        assertEquals("2", f.getInfo(day))
        f.hebcalItems = ArrayList(rest.take(1))
        assertEquals("1", f.getInfo(day))
        // The day before has no items, so its info is "0".
        assertEquals("0", f.getInfo(day - 86400000))
    }

    @Test
    fun hebrewMonthNamesInLeapAndCommonYears() {
        val f = CalendarFragment()
        // 5784 is a leap year (Adar I and Adar II), 5785 a common one (Adar).
        for (name: (Int, Int) -> String in listOf(f::getJewishMonthName, CalendarAdapter::getJewishMonthName)) {
            // The fragment's helper and the adapter's static helper must give the same names.
            assertEquals("Adar I", name(12, 5784))
            assertEquals("Adar II", name(13, 5784))
            assertEquals("Adar", name(12, 5785))
            assertEquals("Nisan", name(1, 5785))
            assertEquals("Tishri", name(7, 5784))
        }
        // 5787 is also a leap year and 5786 a common one, as the 19-year cycle sets.
        assertTrue(f.hebrewLeapYear(5784) && f.hebrewLeapYear(5787) && !f.hebrewLeapYear(5785) && !f.hebrewLeapYear(5786))
    }
}
