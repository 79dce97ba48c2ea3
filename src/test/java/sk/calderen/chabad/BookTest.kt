/*
 * Robolectric tests of BookFragment as reached from the menu. They cover the "now" list for a time
 * of day, the full list with its group headers, and a book opened in Hebrew and Hungarian panes
 * with a language switch and a swipe. They also cover back navigation, the day-times sheet checked
 * against ComplexZmanimCalendar, the compass arrow's turn, and the Hungarian grouped times.
 * openBook sets the default zone and the stored preferences before each launch; rows renders every
 * adapter position by hand; the After hook puts the original zone back.
 */
package sk.calderen.chabad

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.Transformation
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.kosherjava.zmanim.ComplexZmanimCalendar
import com.kosherjava.zmanim.util.GeoLocation
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.atan2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import sk.calderen.chabad.ui.BookFragment
import sk.calderen.chabad.ui.MainActivity
import sk.calderen.chabad.ui.MenuFragment

/**
 * The prayer book as MainActivity hosts it. BookFragment reads the wall clock (Calendar.getInstance),
 * so each test puts the stored location on the equator at the longitude where it is now the wanted
 * solar hour, with the default time zone of that longitude: the time-of-day window is then fixed.
 */
@RunWith(RobolectricTestRunner::class)
class BookTest {

    /**
     * Captured when the test instance is built, before any openBook changes the default zone, so
     * restoreZone can restore it.
     */
    private val savedZone: TimeZone = TimeZone.getDefault()
    /**
     * openBook sets longitude on each call; latitude stays 0 (the equator) unless a test sets it
     * before opening the book, and zmanim reads both.
     */
    private var longitude = 0f
    private var latitude = 0f

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Menu → Prayer book at the given solar hour (0–24) of the stored location. */
    private fun openBook(solarHour: Double, locale: String = "en", beforeClick: (MainActivity) -> Unit = {}): MainActivity {
        // Hours since UTC midnight as a fraction: the milliseconds of the current day divided by
        // the milliseconds in an hour.
        val utcHours = System.currentTimeMillis() % 86_400_000L / 3_600_000.0
        // Each hour of difference is 15° of longitude. At 06:30 UTC and a wanted hour of 15, (15 −
        // 6.5) × 15 = 127.5°; for hour 2 it is −67.5°.
        var lon = (solarHour - utcHours) * 15 % 360
        // These two steps fold the value into −180..180: hour 21 at 01:00 UTC gives 300, which
        // becomes −60; hour 2 at 23:00 UTC gives −315, which becomes 45.
        if (lon >= 180) lon -= 360
        if (lon < -180) lon += 360
        longitude = lon.toFloat()
        // The zone offset is the longitude over 15, rounded to whole hours. 127.5° gives GMT+09:00
        // (8.5 rounds up). −67.5° gives GMT-04:00, because Math.round rounds −4.5 up to −4.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.round(lon / 15))))
        // The preferences are written before launch so they are in place when the activity starts;
        // commit writes them synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("initialisation", Context.MODE_PRIVATE).edit()
            .putString("locale", locale).putFloat("latitude", latitude).putFloat("longitude", longitude).commit()
        val main = StandIns.launch()
        // beforeClick runs after launch but before the book button is pressed, so a test can add
        // sensors or overwrite stored values.
        beforeClick(main)
        main.findViewById<View>(R.id.bookButton).performClick()
        // The lists can be read only once the book screen is attached and has its view.
        assertTrue(StandIns.idleUntil { main.screen() is BookFragment && main.screen()!!.view != null })
        return main
    }

    /** The rows a list's adapter shows, headers as "# title", times after the title. */
    @Suppress("UNCHECKED_CAST")
    private fun rows(main: MainActivity, id: Int): List<String> {
        val list = main.findViewById<RecyclerView>(id)
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { p ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(p))
            adapter.bindViewHolder(holder, p)
            val title = holder.itemView.findViewById<TextView>(R.id.text1).text
            // A row with no time view gives null here, and then only its title is printed.
            val time = holder.itemView.findViewById<TextView?>(R.id.time)?.text
            // View type 0 is treated as a group header.
            if (adapter.getItemViewType(p) == 0) "# $title" else if (time != null) "$title $time" else "$title"
        }
    }

    /**
     * Zmanim for the same place and default zone that openBook set, at elevation 0, giving
     * expected times computed apart from the app.
     */
    private fun zmanim() = ComplexZmanimCalendar(GeoLocation("", latitude.toDouble(), longitude.toDouble(), 0.0, TimeZone.getDefault()))

    /**
     * The panel rows are compared in 24-hour HH:mm form.
     */
    private fun hhmm(d: Date) = SimpleDateFormat("HH:mm").format(d)

    private fun sheet(main: MainActivity, id: Int) = BottomSheetBehavior.from(main.findViewById<View>(id)).state

    private fun switch(main: MainActivity, id: Int) = main.findViewById<SwitchCompat>(id)

    @Test
    fun nowListShowsTheMorningBooks() {
        // Solar 9:00 falls in the morning window.
        val main = openBook(9.0)
        val rows = rows(main, R.id.chaptersList)
        val songs = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday").map { "Song of the day: $it" }
        // DAY_OF_WEEK is 1 for Sunday, so the index runs from 0 (Sunday) to 5 (Friday). Saturday
        // (7) gives index 6, outside the list, and falls back to the end-of-morning row.
        val today = songs.getOrElse(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1) { "End of morning prayers" }
        assertEquals(listOf("Morning blessings", "Morning prayers"), rows.take(2))
        assertTrue(rows.toString(), today in rows)
        // At this hour the now list has no headers and none of the afternoon or evening books.
        assertFalse(rows.any { it.startsWith("#") || it == "Mincha" || it == "Evening prayer" })
    }

    @Test
    fun allSwitchShowsEveryBookUnderTheGroupsAndBack() {
        val main = openBook(15.0)
        val now = rows(main, R.id.chaptersList)
        switch(main, R.id.switchNowAll).performClick()
        val all = rows(main, R.id.chaptersList)
        // The 40 rows include the five headers.
        assertEquals(40, all.size)
        assertEquals(listOf("# Morning prayers", "# Afternoon prayers", "# Evening prayers", "# Blessings", "# Other"),
            all.filter { it.startsWith("#") })
        assertEquals(listOf("# Morning prayers", "Aleph Bet"), all.take(2))
        // subList(18, 23) takes positions 18 to 22. With the afternoon header at 18, the morning
        // group fills positions 0 to 17: a header and seventeen books.
        assertEquals(listOf("# Afternoon prayers", "Mincha", "# Evening prayers", "Evening prayer", "Counting of Omer"),
            all.subList(18, 23))
        assertEquals("Pirkei Avot", all.last())
        // Switching back must restore exactly the earlier now list.
        switch(main, R.id.switchNowAll).performClick()
        assertEquals(now, rows(main, R.id.chaptersList))
    }

    @Test
    fun tappingABookOpensBothLanguagesAndTheSwitchSwipes() {
        val main = openBook(15.0)
        switch(main, R.id.switchNowAll).performClick()
        val list = main.findViewById<RecyclerView>(R.id.chaptersList)
        // The test first switches to the full list so that positions 0 and 4 exist, then waits
        // until position 4 has a holder before clicking.
        assertTrue(StandIns.idleUntil { list.findViewHolderForAdapterPosition(4) != null })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // the "Morning prayers" group
        // The condition is never true, so idleUntil simply runs for its whole 500 limit; a header
        // click must still leave the book view hidden.
        StandIns.idleUntil(500) { false }
        assertEquals(View.GONE, main.findViewById<View>(R.id.bookView).visibility)
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick() // "Morning prayers"
        val heb = main.findViewById<View>(R.id.pdfViewHeb)
        val hu = main.findViewById<View>(R.id.pdfViewHu)
        // heb.width > 0 waits until the panes are laid out, so the left and right positions below
        // are meaningful.
        assertTrue(StandIns.idleUntil { main.findViewById<View>(R.id.contentView).visibility == View.GONE && heb.width > 0 })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bookView).visibility)
        // Each pane is identified by its content description, which names the file and its page
        // count.
        assertEquals("Hebrew/1_morning/04-Morning_prayers.pdf: 1 page", heb.contentDescription)
        assertEquals("Hungarian/1_morning/04-Morning_prayers.pdf: 1 page", hu.contentDescription)
        // At first the Hebrew pane sits at the left edge.
        assertEquals(0, heb.left)
        val lang = switch(main, R.id.switchLang)
        lang.performClick()
        // Once checked, the Hungarian pane is at x 0 and the Hebrew pane ends at 0, fully off to
        // the left.
        assertTrue(StandIns.idleUntil { hu.left == 0 && heb.right == 0 })
        assertTrue(lang.isChecked)
        lang.performClick()
        // Unchecked again, the panes sit side by side: Hebrew at 0, Hungarian just after it at the
        // Hebrew width.
        assertTrue(StandIns.idleUntil { heb.left == 0 && hu.left == heb.width })
        // A swipe to the left brings the Hungarian page in and sets the switch.
        val swipe = main.findViewById<View>(R.id.swipeLayout)
        val t = SystemClock.uptimeMillis()
        val w = swipe.width.toFloat()
        // Five events, 400 apart in time and sharing the down time t, move from 95% to 5% of the
        // width at y 100: a leftward drag across 90% of the view.
        listOf(MotionEvent.ACTION_DOWN to 0.95f, MotionEvent.ACTION_MOVE to 0.7f, MotionEvent.ACTION_MOVE to 0.4f,
            MotionEvent.ACTION_MOVE to 0.1f, MotionEvent.ACTION_UP to 0.05f).forEachIndexed { i, (action, x) ->
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 400L, action, w * x, 100f, 0))
        }
        assertTrue(StandIns.idleUntil { lang.isChecked && hu.left == 0 })
    }

    @Test
    fun backReturnsToTheContentsAndThenToTheMenu() {
        val main = openBook(9.0)
        val list = main.findViewById<RecyclerView>(R.id.chaptersList)
        val contents = main.findViewById<View>(R.id.contentView)
        val book = main.findViewById<View>(R.id.bookView)
        // Opens the first book in the now list, which at 9:00 is a morning book.
        fun openFirst() {
            assertTrue(StandIns.idleUntil { list.findViewHolderForAdapterPosition(0) != null })
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            assertTrue(StandIns.idleUntil { contents.visibility == View.GONE && book.visibility == View.VISIBLE })
        }
        openFirst()
        // The in-screen back button closes the book.
        main.findViewById<View>(R.id.back).performClick()
        assertTrue(StandIns.idleUntil { contents.visibility == View.VISIBLE && book.visibility == View.GONE })
        openFirst()
        // System back first closes an open book; only the next back leaves the screen.
        main.onBackPressed()
        assertTrue(StandIns.idleUntil { contents.visibility == View.VISIBLE && book.visibility == View.GONE })
        main.onBackPressed()
        assertTrue(StandIns.idleUntil { main.screen() is MenuFragment })
        main.findViewById<View>(R.id.bookButton).performClick()
        assertTrue(StandIns.idleUntil { main.screen() is BookFragment && main.screen()!!.view != null })
        // The menu button leaves the book screen directly.
        main.findViewById<View>(R.id.menuButton).performClick()
        assertTrue(StandIns.idleUntil { main.screen() is MenuFragment })
    }

    @Test
    fun dayTimesButtonShowsTheTimesOfTheStoredLocation() {
        latitude = 47.5f // in midlatitudes proportional and fixed hours differ
        val main = openBook(15.0)
        // The day-times sheet starts hidden, and the share button expands it.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(main, R.id.book_panel_layout))
        main.findViewById<View>(R.id.shareButton).performClick()
        assertTrue(StandIns.idleUntil { sheet(main, R.id.book_panel_layout) == BottomSheetBehavior.STATE_EXPANDED })
        val czc = zmanim()
        val simple = rows(main, R.id.bookPanelList)
        // The simple mode has 34 rows; after the mode switch there are 52, which include the
        // fixed-minute times such as alos72.
        assertEquals(34, simple.size)
        // Each expected row pairs a label with the time ComplexZmanimCalendar gives for the same
        // place and zone.
        assertTrue(simple.toString(), "Level region at sea level ${hhmm(czc.seaLevelSunrise)}" in simple)
        assertTrue(simple.toString(), "Midday ${hhmm(czc.chatzos)}" in simple)
        assertFalse("Fixed 72 minutes before sunrise ${hhmm(czc.alos72)}" in simple)
        switch(main, R.id.switchMode).performClick()
        val all = rows(main, R.id.bookPanelList)
        assertEquals(52, all.size)
        assertTrue(all.toString(), "Fixed 72 minutes before sunrise ${hhmm(czc.alos72)}" in all)
        assertTrue(all.toString(), "Fixed 72 minutes after sunset ${hhmm(czc.tzais72)}" in all)
    }

    @Test
    fun compassArrowTurnsWithTheAzimuthAndTheCrossClosesIt() {
        // It is assigned inside the beforeClick lambda, so it is set before the compass is opened.
        lateinit var manager: SensorManager
        // An orientation sensor is added to the shadow SensorManager before the book screen
        // exists.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)
        val main = openBook(15.0) {
            manager = it.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            shadowOf(manager).addSensor(sensor)
            // The stored place is Budapest.
            it.getSharedPreferences("initialisation", Context.MODE_PRIVATE).edit()
                .putFloat("latitude", 47.4979f).putFloat("longitude", 19.0402f).commit()
        }
        main.findViewById<View>(R.id.compass).performClick()
        assertTrue(StandIns.idleUntil { sheet(main, R.id.compass_panel_layout) == BottomSheetBehavior.STATE_EXPANDED })
        val arrow = main.findViewById<View>(R.id.compass_arrow)
        // From Budapest Jerusalem lies at a bearing of about 136.1°.
        for ((azimuth, expected) in listOf(90f to 46.1, 0f to 136.1, 200f to -63.9)) {
            shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(azimuth, 0f, 0f)).build())
            // The arrow's current animation is its turn. It is started at time 0 and then sampled
            // 1000 after its start to read its end state.
            val turn = arrow.animation
            val t = Transformation()
            turn.getTransformation(0, t)
            turn.getTransformation(turn.startTime + 1000, t)
            // The unit x vector is rotated by the animation matrix; atan2 of the result gives the
            // turn in degrees, checked to within 0.5.
            val v = floatArrayOf(1f, 0f)
            t.matrix.mapVectors(v)
            assertEquals(expected, Math.toDegrees(atan2(v[1], v[0]).toDouble()), 0.5)
        }
        // The cross hides the compass sheet again.
        main.findViewById<View>(R.id.cross).performClick()
        assertTrue(StandIns.idleUntil { sheet(main, R.id.compass_panel_layout) == BottomSheetBehavior.STATE_HIDDEN })
    }

    @Test
    fun nowListFollowsTheWindowsOfTheDay() {
        // At 15:00 the now list is only Mincha, once Torah readings and Counting of Omer are
        // filtered out.
        assertEquals(listOf("Mincha"), rows(openBook(15.0), R.id.chaptersList).filter { it != "Torah readings" && it != "Counting of Omer" })
        val evening = rows(openBook(21.0), R.id.chaptersList)
        assertEquals("Evening prayer", evening.first())
        assertEquals("Prayer before retiring", evening.last())
        // Before dawn no window matches.
        assertEquals(emptyList<String>(), rows(openBook(2.0), R.id.chaptersList))
        // Where the sun stays above 16.1° below the horizon today there is no dawn: the morning still shows.
        latitude = (50..85).flatMap { listOf(it, -it) }.map { it.toFloat() }.first { lat ->
            ComplexZmanimCalendar(GeoLocation("", lat.toDouble(), 0.0, 0.0, TimeZone.getTimeZone("GMT")))
                .let { it.alos16Point1Degrees == null && it.sunrise != null && it.tzaisGeonim5Point88Degrees != null }
        }
        // There the first row at 9:00 is still a morning book.
        assertEquals("Morning blessings", rows(openBook(9.0), R.id.chaptersList).first())
    }

    @Test
    fun eventsListGroupsOneTimePerGroupOrAllInAdvancedMode() {
        // The same screen with the Hungarian locale, so the headers below are in Hungarian.
        val main = openBook(15.0, "hu")
        main.findViewById<View>(R.id.shareButton).performClick()
        // Joins the rows with "|" and splits at each header, a "# " row together with the
        // separator before it. The empty piece ahead of the first header is dropped, and each
        // other piece's row count is its group's size, 0 when empty. Example: "# A|x|# B|y|z"
        // splits into "", "|x" and "|y|z", giving [1, 2].
        fun groupSizes(): List<Int> = rows(main, R.id.bookPanelList).joinToString("|").split(Regex("\\|?# [^|]*"))
            .drop(1).map { if (it.isEmpty()) 0 else it.trim('|').split("|").size }
        val headers = rows(main, R.id.bookPanelList).filter { it.startsWith("#") }
        assertEquals(17, headers.size)
        assertEquals(listOf("# Hajnal", "# Legkorábbi tálit & tfilin", "# Napkelte"), headers.take(3))
        assertEquals("# Éjfél", headers.last())
        // By default each of the 17 groups shows one time.
        assertEquals(List(17) { 1 }, groupSizes())
        switch(main, R.id.switchMode).performClick()
        // Advanced mode lists every time of each group, while the headers stay the same.
        assertEquals(listOf(3, 3, 1, 3, 1, 3, 1, 1, 4, 2, 2, 1, 4, 2, 1, 2, 1), groupSizes())
        assertEquals(headers, rows(main, R.id.bookPanelList).filter { it.startsWith("#") })
        // Switching off brings back one time per group.
        switch(main, R.id.switchMode).performClick()
        assertEquals(List(17) { 1 }, groupSizes())
    }
}
