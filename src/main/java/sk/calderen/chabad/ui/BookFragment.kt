/*
 * Shows a prayer book screen: a table of contents of bilingual PDF prayers, a reader that holds a
 * Hebrew and a Hungarian PDF in a swipe layout, a bottom sheet of today's prayer times and a
 * bottom sheet compass. onCreateView builds the full book list and wires the views and switches.
 * initKosherJavaApi then computes the day's times from the saved location, fills the times sheet
 * and picks the books that fit the current time of day. Table rows come from the shared blocks,
 * types and indexes lists, which the click handler reads back to choose a book from bookList or
 * nowBookList. onResume and onPause register and unregister the orientation listener that turns
 * the compass arrow, using the location held in czc.
 */
package sk.calderen.chabad.ui

import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics

import dagger.hilt.android.AndroidEntryPoint

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import com.kosherjava.zmanim.ComplexZmanimCalendar
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar
import com.kosherjava.zmanim.util.GeoLocation

import sk.calderen.chabad.R
import sk.calderen.chabad.adapter.ChaptersAdapter
import sk.calderen.chabad.adapter.EventsAdapter
import sk.calderen.chabad.model.pojo.DayEvent
import sk.calderen.chabad.model.pojo.DayEventGroup
import sk.calderen.chabad.model.pojo.PrayerBook
import sk.calderen.chabad.ui.customview.ClickableImageView

/**
 * The fragment is itself the back-press handler, the PDF load listener and the orientation sensor
 * listener. The lateinit views, animations, mSensorManager and czc are set in onCreate and
 * onCreateView. That happens before onResume registers the sensor, so each callback below can use
 * them.
 */
@AndroidEntryPoint
class BookFragment : Fragment(), OnLoadCompleteListener, OnBackPressed, SensorEventListener {

    /**
     * Behaviour of the prayer times sheet. It stays null until onCreateView, so callers use ?.
     */
    private var bottomSheetEvents: BottomSheetBehavior<View>? = null
    /**
     * Behaviour of the compass sheet. It is set in onCreateView and stays hidden until the compass
     * button expands it.
     */
    private var bottomSheetCompass: BottomSheetBehavior<View>? = null
    /**
     * Angle in degrees the arrow was last rotated to. The next rotation starts from it, so the
     * arrow turns from where it is rather than from zero.
     */
    var currentDegree = 0f
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    lateinit var switchLang: SwitchCompat
    lateinit var switchNowAll: SwitchCompat
    lateinit var switchMode: SwitchCompat
    lateinit var swipeLayout: SwipeLayout
    lateinit var pdfViewHu: PDFView
    lateinit var pdfViewHeb: PDFView
    lateinit var compassArrow: ImageView
    lateinit var bookPanelList: RecyclerView
    lateinit var chaptersList: RecyclerView
    lateinit var header: RelativeLayout
    lateinit var subHeader: RelativeLayout
    lateinit var bookView: LinearLayout
    lateinit var contentView: RelativeLayout
    lateinit var anim: Animation
    lateinit var animBg: Animation
    lateinit var animBack: Animation
    lateinit var animBackBg: Animation
    /**
     * Set on each chapter click from indexes, so it is a position in whichever list the table was
     * last built from.
     */
    var currentPosition: Int = 0
    /**
     * Mirrors switchLang. The switch listener compares against it so a change that has already
     * happened does not move swipeLayout again.
     */
    var isHungarian: Boolean = false
    /**
     * Chooses whether a row index refers to bookList (true) or nowBookList (false) when a chapter
     * opens.
     */
    var isShowAll: Boolean = false
    /**
     * Section titles for header rows. Only fillTableOfContent fills it; fillTableOfContentNow
     * leaves it empty.
     */
    var blocks: ArrayList<String> = ArrayList()
    /**
     * One entry per table row: 0 for a section header, 1 for a book.
     */
    var types: ArrayList<Int> = ArrayList()
    /**
     * Parallel to types. A header's entry indexes blocks, and a book's entry indexes the book list
     * the adapter holds.
     */
    var indexes: ArrayList<Int> = ArrayList()
    /**
     * All books in a fixed order, with position = id − 1. createNowBookList reads it by hard-coded
     * positions, so inserting or reordering entries changes what is offered at each time of day.
     */
    var bookList: ArrayList<PrayerBook> = ArrayList()
    /**
     * Books for the current time of day. Only createNowBookList appends to it.
     */
    var nowBookList: ArrayList<PrayerBook> = ArrayList()
    /**
     * Headers of the times sheet, with position = id − 1, as initEventsList expects.
     */
    var eventGroupList: ArrayList<DayEventGroup> = ArrayList()
    /**
     * All times in group order. The first entry of each group has isAdvanced false.
     */
    var eventList: ArrayList<DayEvent> = ArrayList()
    lateinit var mSensorManager: SensorManager
    /**
     * Day-times calendar for the saved location. It also gives the compass its starting point, so
     * onSensorChanged relies on initKosherJavaApi having run.
     */
    lateinit var czc: ComplexZmanimCalendar

    /**
     * Stops orientation updates while the fragment is not in the foreground. Paired with the
     * registration in onResume.
     */
    override fun onPause() {
        super.onPause()
        mSensorManager.unregisterListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails if there is no activity. onPause and onResume use this manager unchecked.
        mSensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    companion object {
        /**
         * Takes no arguments; all state is built in onCreateView.
         */
        fun newInstance(): BookFragment {
            return BookFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        // Orientation readings at game rate feed onSensorChanged, which starts a new arrow
        // rotation on every event.
        mSensorManager.registerListener(
            this,
            mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
            SensorManager.SENSOR_DELAY_GAME
        )
        // Runs on each resume, not only on first display, so every return to the screen is logged
        // again.
        logToFirebaseViewModule()
    }

    /**
     * Sends two analytics events: the standard screen view and a custom view_module event. Both
     * name the module prayer_book.
     */
    private fun logToFirebaseViewModule() {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "prayer_book")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        val moduleName = "prayer_book"
        val bundleModule = Bundle()
        bundleModule.putString("name", moduleName)
        mFirebaseAnalytics.logEvent("view_module", bundleModule)
    }

    /**
     * The language switch listener calls this with "Hungarian" or "Hebrew" on every change of the
     * switch, including changes made by swiping.
     */
    private fun logToFirebaseSelectedBookLanguage(lang: String) {
        val bundle = Bundle()
        bundle.putString("language", lang)
        mFirebaseAnalytics.logEvent("selected_prayer_book_language", bundle)
    }

    /**
     * Receives the English title of the opened book.
     */
    private fun logToFirebaseSelectedBookPart(part: String) {
        val bundle = Bundle()
        bundle.putString("part", part)
        mFirebaseAnalytics.logEvent("selected_prayer_book_part", bundle)
    }

    /**
     * Builds czc from the saved coordinates and the device time zone, then fills the times sheet
     * and the now-list. It must run after bookPanelList, chaptersList and the other views are
     * found, because both follow-up calls touch them.
     */
    fun initKosherJavaApi() {
        val c = Calendar.getInstance()
        val sharePrefSettings =
            activity?.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
        // These fallbacks apply when no location is saved; the compass measures from the same
        // place.
        val lat = sharePrefSettings?.getFloat(
            "latitude",
            47.93936f
        )?.toDouble()
        val lon = sharePrefSettings?.getFloat(
            "longitude",
            33.438953f
        )?.toDouble()
        var tzName = c.timeZone.id
        // Replace a generic "Etc/..." zone with a named zone that has the same rules
        if (tzName.startsWith("Etc")) {
            // Takes the first matching ID in the order getAvailableIDs returns it. If none
            // matches, the Etc zone stays. A match must have the same offset and daylight rules,
            // so the computed times do not change.
            for (alt in TimeZone.getAvailableIDs()) {
                if (!alt.startsWith("Etc")
                    && c.timeZone.hasSameRules(TimeZone.getTimeZone(alt))
                ) {
                    tzName = alt
                    break
                }
            }
        }
        // Without an activity both coordinates are null and the !! throws. The name is empty and
        // the elevation is 0, so the times are computed for sea level.
        val location =
            GeoLocation("", lat!!, lon!!, 0.0, TimeZone.getTimeZone(tzName))
        czc = ComplexZmanimCalendar(location)
        // updateDayEvents fills bookPanelList. createNowBookList then replaces the full table with
        // the current books.
        updateDayEvents(czc)
        createNowBookList(czc)
    }

    /**
     * Appends 17 groups and their times to eventGroupList and eventList, then shows them in simple
     * mode. Each time is formatted as HH:mm, or as "--" when the library returns null for that day
     * and place. The first entry of each group is given the local isAdvanced (false) and the
     * others true, and initEventsList filters on that flag.
     */
    private fun updateDayEvents(czc: ComplexZmanimCalendar?) {
        val dateFormat = SimpleDateFormat("HH:mm")
        val isAdvanced = false
        // With no calendar nothing is appended, and the sheet is built from whatever the lists
        // already hold.
        if (czc == null) {
            initEventsList(isAdvanced)
            return
        }
        // Group ids 1 to 17 are added in order, so id - 1 is each group's position in
        // eventGroupList, which initEventsList relies on. Both lists are only appended to.
        eventGroupList.add(DayEventGroup(1, "Dawn", "Hajnal"))
        eventList.add(
            DayEvent(
                1,
                "90 minutes as degrees before sunrise",
                "90 perc, mint fok nap-kelte előtt",
                if (czc.alos19Point8Degrees != null) dateFormat.format(
                    czc.alos19Point8Degrees
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                1,
                "72 minutes as 16.1 degrees",
                "72 perc, mint 16.1 fok",
                if (czc.alos16Point1Degrees != null) dateFormat.format(
                    czc.alos16Point1Degrees
                ) else "--",
                true
            )
        )
        eventList.add(
            DayEvent(
                1,
                "Fixed 72 minutes before sunrise",
                "72 perc napkelte előtt",
                if (czc.alos72 != null) dateFormat.format(
                    czc.alos72
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(2, "Earliest talis & tefillin", "Legkorábbi tálit & tfilin"))
        eventList.add(
            DayEvent(
                2,
                "Sun is 11.5 degrees below horizon",
                "Nap 11.5 fokkal a hori-zont alatt",
                if (czc.misheyakir11Point5Degrees != null) dateFormat.format(
                    czc.misheyakir11Point5Degrees
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                2,
                "Sun is 11 degrees below horizon",
                "Nap 11 fokkal a horizont alatt",
                if (czc.misheyakir11Degrees != null) dateFormat.format(
                    czc.misheyakir11Degrees
                ) else "--",
                true
            )
        )
        eventList.add(
            DayEvent(
                2,
                "Sun is 10.2 degrees below horizon",
                "Nap 10.2 fokkal a hori-zont alatt",
                if (czc.misheyakir10Point2Degrees != null) dateFormat.format(
                    czc.misheyakir10Point2Degrees
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(3, "Sunrise", "Napkelte"))
        eventList.add(
            DayEvent(
                3,
                "Level region at sea level",
                "Tengerszint feletti magasság",
                if (czc.seaLevelSunrise != null) dateFormat.format(
                    czc.seaLevelSunrise
                ) else "--",
                isAdvanced
            )
        )

        eventGroupList.add(DayEventGroup(4, "Latest shema Magen Avraham", "Legkésőbbi Smá ima a Magén Ávrahám szerint"))
        eventList.add(
            DayEvent(
                4,
                "Using 90 minutes as degrees",
                "90 perc használata fokonként",
                if (czc.sofZmanShmaMGA19Point8Degrees != null) dateFormat.format(
                    czc.sofZmanShmaMGA19Point8Degrees
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                4,
                "Using 72 minutes as 16.1 degrees",
                "72 perc használata, mint 16.1 fok",
                if (czc.sofZmanShmaMGA16Point1Degrees != null) dateFormat.format(
                    czc.sofZmanShmaMGA16Point1Degrees
                ) else "--",
                true
            )
        )
        eventList.add(
            DayEvent(
                4,
                "Using fixed 72 minutes",
                "72 perc használata",
                if (czc.sofZmanShmaMGA72Minutes != null) dateFormat.format(
                    czc.sofZmanShmaMGA72Minutes
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(5, "Latest shema Gra & Baal HaTanya", "Legkésőbbi Smá ima a Grá & Báál há-Tánjá szerint"))
        eventList.add(
            DayEvent(
                5,
                "Latest shema Gra & Baal HaTanya",
                "Legkésőbbi Smá ima a Grá & Báál há-Tánjá szerint",
                if (czc.sofZmanShmaGRA != null) dateFormat.format(
                    czc.sofZmanShmaGRA
                ) else "--",
                isAdvanced
            )
        )

        eventGroupList.add(DayEventGroup(6, "Latest shachris Magen Avraham", "Legkésőbbi sáchrisz a Magén Ávrahám szerint"))
        eventList.add(
            DayEvent(
                6,
                "Using 90 minutes as degrees",
                "90 perc használata fokonként",
                if (czc.sofZmanTfilaMGA19Point8Degrees != null) dateFormat.format(
                    czc.sofZmanTfilaMGA19Point8Degrees
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                6,
                "Using 72 minutes as 16.1 degrees",
                "72 perc használata, mint 16.1 fok",
                if (czc.sofZmanTfilaMGA16Point1Degrees != null) dateFormat.format(
                    czc.sofZmanTfilaMGA16Point1Degrees
                ) else "--",
                true
            )
        )
        eventList.add(
            DayEvent(
                6,
                "Using fixed 72 minutes",
                "72 perc használata",
                if (czc.sofZmanTfilaMGA72Minutes != null) dateFormat.format(
                    czc.sofZmanTfilaMGA72Minutes
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(7, "Latest shachris Gra & Baal HaTanya", "Legkésőbbi sáchrisz a Grá & Baál háTányá szerint"))
        eventList.add(
            DayEvent(
                7,
                "Latest shachris Gra & Baal HaTanya",
                "Legkésőbbi sáchrisz a Grá & Baál háTányá szerint",
                if (czc.sofZmanTfilaGRA != null) dateFormat.format(
                    czc.sofZmanTfilaGRA
                ) else "--",
                isAdvanced
            )
        )

        eventGroupList.add(DayEventGroup(8, "Midday", "Délidő"))
        eventList.add(
            DayEvent(
                8,
                "Midday",
                "Délidő",
                if (czc.chatzos != null) dateFormat.format(
                    czc.chatzos
                ) else "--",
                isAdvanced
            )
        )

        eventGroupList.add(DayEventGroup(9, "Earliest mincha", "Legkorábbi minchá imádság"))
        eventList.add(
            DayEvent(
                9,
                "Gra & Baal HaTanya",
                "Grá & Báál háTánjá",
                if (czc.minchaGedola != null) dateFormat.format(
                    czc.minchaGedola
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                9,
                "30 fixed minutes after midday",
                "30 perc dél után",
                if (czc.minchaGedola30Minutes != null) dateFormat.format(
                    czc.minchaGedola30Minutes
                ) else "--",
                true
            )
        )
        eventList.add(
            DayEvent(
                9,
                "Lechumra",
                "Lechumra",
                if (czc.minchaGedolaGreaterThan30 != null) dateFormat.format(
                    czc.minchaGedolaGreaterThan30
                ) else "--",
                true
            )
        )
        eventList.add(
            DayEvent(
                9,
                "Magen Avraham\nUsing fixed 72 minutes",
                "Magén Ávrahám\n72 perc használata",
                if (czc.minchaGedola72Minutes != null) dateFormat.format(
                    czc.minchaGedola72Minutes
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(10, "Mincha ketana", "Minchá ktáná"))
        eventList.add(
            DayEvent(
                10,
                "Gra & Baal HaTanya",
                "Grá & Báál háTánjá",
                if (czc.minchaKetana != null) dateFormat.format(
                    czc.minchaKetana
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                10,
                "Magen Avraham\nUsing fixed 72 minutes",
                "Magén Ávrahám\n72 perc használata",
                if (czc.minchaKetana72Minutes != null) dateFormat.format(
                    czc.minchaKetana72Minutes
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(11, "Plag hamincha", "Plág háminchá"))
        eventList.add(
            DayEvent(
                11,
                "Gra & Baal HaTanya",
                "Grá & Báál háTánjá",
                if (czc.plagHamincha != null) dateFormat.format(
                    czc.plagHamincha
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                11,
                "Magen Avraham\nUsing fixed 72 minutes",
                "Magén Ávrahám\n72 perc használata",
                if (czc.plagHamincha72Minutes != null) dateFormat.format(
                    czc.plagHamincha72Minutes
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(12, "Sunset", "Napnyugta"))
        eventList.add(
            DayEvent(
                12,
                "Level region at sea level",
                "Tengerszint feletti magasság",
                if (czc.seaLevelSunset != null) dateFormat.format(
                    czc.seaLevelSunset
                ) else "--",
                isAdvanced
            )
        )

        eventGroupList.add(DayEventGroup(13, "Gra's nightfall - 3/4 mil", "Grá alkony - 3/4 mérföld"))
        eventList.add(
            DayEvent(
                13,
                "13.5 minutes as degrees\nBased on 1 Mil = 18 minutes",
                "13.5 perc, mint fok\n1 mérföld = 18 perc alapján",
                if (czc.tzaisGeonim3Point65Degrees != null) dateFormat.format(
                    czc.tzaisGeonim3Point65Degrees
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                13,
                "16.875 minutes as degrees\nBased on 1 Mil = 22.5 minutes",
                "16.875 perc, mint fok\n1 mérföld = 22.5 perc alapján",
                if (czc.tzaisGeonim4Point37Degrees != null) dateFormat.format(
                    czc.tzaisGeonim4Point37Degrees
                ) else "--",
                true
            )
        )
        eventList.add(
            DayEvent(
                13,
                "18 minutes as degrees\nBased on 1 Mil = 24 minutes",
                "18 perc, mint fok\n1 mérföld = 24 perc alapján",
                if (czc.tzaisGeonim4Point61Degrees != null) dateFormat.format(
                    czc.tzaisGeonim4Point61Degrees
                ) else "--",
                true
            )
        )
        eventList.add(
            DayEvent(
                13,
                "24 minutes as degrees\nSiddur of R' Schneur Zalman",
                "24 perc, mint fok\nScnéor Zálmán Szidur",
                if (czc.tzaisGeonim5Point88Degrees != null) dateFormat.format(
                    czc.tzaisGeonim5Point88Degrees
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(14, "Nightfall - End of ordained fasts", "Alkony – Az elrendelt böjt vége"))
        eventList.add(
            DayEvent(
                14,
                "R. Tukaccinsky\n27 minutes as degrees",
                "R' Tukaccinsky\n27 perc, mint fok",
                if (czc.tzaisGeonim6Point45Degrees != null) dateFormat.format(
                    czc.tzaisGeonim6Point45Degrees
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                14,
                "R' Moshe Feinstein\nFor one who finds fasting difficult",
                "R. Móse Feinstein\nannak, akinek nehéz a böjtölés",
                if (czc.tzaisGeonim7Point083Degrees != null) dateFormat.format(
                    czc.tzaisGeonim7Point083Degrees
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(15, "Nightfall - 3 stars emerge", "Alkonyat – 3 csillag fel-jövetele"))
        eventList.add(
            DayEvent(
                15,
                "36 minutes as degrees\nEnd of Shabbos and Yom Tov",
                "36 perc, mint fok\nSábesz és Jom Tov vége",
                if (czc.tzaisGeonim8Point5Degrees != null) dateFormat.format(
                    czc.tzaisGeonim8Point5Degrees
                ) else "--",
                isAdvanced
            )
        )

        eventGroupList.add(DayEventGroup(16, "R' Tam's nightfall - 4 milin", "R. Tám szerinti alkonyat – 4 milin"))
        eventList.add(
            DayEvent(
                16,
                "Fixed 72 minutes after sunset",
                "72 perccel napnyugta után",
                if (czc.tzais72 != null) dateFormat.format(
                    czc.tzais72
                ) else "--",
                isAdvanced
            )
        )
        eventList.add(
            DayEvent(
                16,
                "72 minutes as 16.1 degrees",
                "72 perc, mint 16.1 fok",
                if (czc.tzais16Point1Degrees != null) dateFormat.format(
                    czc.tzais16Point1Degrees
                ) else "--",
                true
            )
        )

        eventGroupList.add(DayEventGroup(17, "Midnight", "Éjfél"))
        eventList.add(
            DayEvent(
                17,
                "Midnight",
                "Éjfél",
                if (czc.solarMidnight != null) dateFormat.format(
                    czc.solarMidnight
                ) else "--",
                isAdvanced
            )
        )
        // Recomputing always shows the simple list, whatever switchMode currently shows.
        initEventsList(isAdvanced)
    }

    /**
     * Builds the times sheet as a flat list of header rows (type 0, indexing eventGroupList) and
     * time rows (type 1, indexing the shown event list). The first header and row are seeded as
     * group index 0 and position 0, so the list is expected to start with a group 1 entry. After
     * that, a header is added each time the group differs from the previous entry.
     */
    private fun initEventsList(isAdvanced: Boolean) {
        val layoutManager = LinearLayoutManager(activity)
        bookPanelList.layoutManager = layoutManager
        val typesEvents: ArrayList<Int> = ArrayList()
        val indexesEvents: ArrayList<Int> = ArrayList()
        typesEvents.add(0)
        indexesEvents.add(0)
        typesEvents.add(1)
        indexesEvents.add(0)
        val adapter: EventsAdapter?
        if (isAdvanced) {
            // Worked example for advanced mode, with groups 1,1,1,2,2,2,3 at the start: types
            // become 0,1,1,1,0,1,1,1,0,1 and indexes 0,0,1,2,1,3,4,5,2,6.
            for (i in 1 until eventList.size) {
                if (eventList[i].group != eventList[i - 1].group) {
                    typesEvents.add(0)
                    eventList[i].group?.let { indexesEvents.add(it - 1) }
                }
                typesEvents.add(1)
                indexesEvents.add(i)
            }
            // The adapter is built only while the fragment has a context. Otherwise the list gets
            // a null adapter.
            adapter =
                context?.let { EventsAdapter(eventList, eventGroupList, typesEvents, indexesEvents, it) }
            bookPanelList.adapter = adapter
        } else {
            // Simple mode keeps only entries whose isAdvanced is false. updateDayEvents gives
            // exactly one such entry per group, so each header gets one row. Row indexes then
            // point into filteredEventList, not eventList.
            val filteredEventList: ArrayList<DayEvent> = ArrayList()
            for (event: DayEvent in eventList) {
                // isAdvanced must be non-null; a null value makes the !! throw.
                if (event.isAdvanced!!) continue
                filteredEventList.add(event)
            }
            // With one entry per group, types alternate 0,1,0,1 and indexes run 0,0,1,1,2,2, so
            // each header and its row share a number.
            for (i in 1 until filteredEventList.size) {
                if (filteredEventList[i].group != filteredEventList[i - 1].group) {
                    typesEvents.add(0)
                    filteredEventList[i].group?.let { indexesEvents.add(it - 1) }
                }
                typesEvents.add(1)
                indexesEvents.add(i)
            }
            adapter =
                context?.let {
                    EventsAdapter(
                        filteredEventList,
                        eventGroupList,
                        typesEvents,
                        indexesEvents,
                        it
                    )
                }
            bookPanelList.adapter = adapter
        }
    }

    /**
     * Compares now with the day's times in czc, appends the books for the current window to
     * nowBookList, then shows that list as the table. With no calendar, the table is rebuilt from
     * the existing nowBookList.
     */
    private fun createNowBookList(czc: ComplexZmanimCalendar?) {
        if (czc != null) {
            // The no-argument JewishCalendar is set to the current date, so Rosh Chodesh, fasts,
            // Chol Hamoed and Omer are those of the device date.
            val jewishCalendar = JewishCalendar()
            val calendar = Calendar.getInstance()
            val now = calendar.time
            val isRoshChodesh = jewishCalendar.isRoshChodesh
            val isTaanis = jewishCalendar.isTaanis
            val isCholHamoed = jewishCalendar.isCholHamoed
            // isOmerCounting is true whenever dayOfOmer is above 0, which the library reports as -1
            // outside the counting period. On those days every time window appends Counting of
            // Omer (bookList[19]).
            val isOmerCounting = jewishCalendar.dayOfOmer > 0
            // The library numbers days 1 (Sunday) to 7 (Saturday), so this is 0 for Sunday. For
            // example, Monday gives 1, and bookList[9 + 1] is the Monday song of the day.
            val dayOfWeek: Int = jewishCalendar.dayOfWeek - 1

            // Morning: from dawn until earliest mincha
            // Where the sun never sinks 16.1° or 5.88° (high latitudes in summer) there is no dawn
            // or nightfall: the morning then starts at midnight and the afternoon lasts all evening.
            if ((czc.alos16Point1Degrees == null || now >= czc.alos16Point1Degrees) && now <= czc.minchaGedola) {
                // Every morning starts with Morning blessings and Morning prayers (bookList[2] and
                // [3]).
                nowBookList.add(bookList[2])
                nowBookList.add(bookList[3])
                // On Rosh Chodesh or Chol Hamoed the morning adds Hallel, Torah readings and
                // Ashrei, then Mussaf on Rosh Chodesh only, then the day's song. After that come
                // the afterSODT entry on Rosh Chodesh and Mussaf for festivals on Chol Hamoed.
                if (isRoshChodesh || isCholHamoed) {
                    nowBookList.add(bookList[4])
                    nowBookList.add(bookList[6])
                    nowBookList.add(bookList[7])
                    if (isRoshChodesh) nowBookList.add(bookList[8])
                    nowBookList.add(bookList[9 + dayOfWeek])
                    // This entry, with id 36, exists only here and is not in bookList, so the full
                    // table never lists it.
                    if (isRoshChodesh) nowBookList.add(
                        PrayerBook(
                            36,
                            "Hebrew/1_morning/afterSODT_HE.pdf",
                            "Hungarian/1_morning/afterSODT_HU.pdf",
                            1,
                            "After Song of the day",
                            "Után Napi zsoltár"
                        )
                    )
                    if (isCholHamoed) nowBookList.add(bookList[16])
                } else {
                    // Ordinary mornings add Tachanun, Ashrei, the song of the day and End of
                    // morning prayers.
                    nowBookList.add(bookList[5])
                    nowBookList.add(bookList[7])
                    nowBookList.add(bookList[9 + dayOfWeek])
                    nowBookList.add(bookList[15])
                }
                if (isOmerCounting) nowBookList.add(bookList[19])
            // Afternoon: from earliest mincha until nightfall
            } else if (now >= czc.minchaGedola && (czc.tzaisGeonim5Point88Degrees == null || now <= czc.tzaisGeonim5Point88Degrees)) {
                // On fast days Tachanun comes before Mincha (bookList[17]).
                if (isTaanis) {
                    nowBookList.add(bookList[6])
                }
                nowBookList.add(bookList[17])
                if (isOmerCounting) nowBookList.add(bookList[19])
            // Evening: after nightfall
            } else if (czc.tzaisGeonim5Point88Degrees != null && now > czc.tzaisGeonim5Point88Degrees) {
                // Evening prayer comes first, then Counting of Omer when it applies, then Prayer
                // before retiring (bookList[32]).
                nowBookList.add(bookList[18])
                if (isOmerCounting) nowBookList.add(bookList[19])
                nowBookList.add(bookList[32])
            }
        }
        fillTableOfContentNow()
    }

    /**
     * Builds the view and wires everything in the order later calls need. bookList is created
     * before any table is filled, every view is found before fillTableOfContent and
     * initKosherJavaApi use it, and the header animation runs last.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val window: Window? = activity?.window
        if (window != null) {
            // Clearing translucency and letting the window draw bar backgrounds is what lets
            // statusBarColor take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = Color.WHITE
                val decorView: View = window.decorView
                // Gives dark status bar icons on the white bar. The assignment replaces any other
                // visibility flags on the decor view.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        // The !! throws if the fragment is not attached to an activity.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
        createBooksList()
        val v: View = inflater.inflate(R.layout.fragment_book, container, false)
        val bottomSheetEvents: LinearLayout =
            v.findViewById(R.id.book_panel_layout)
        this.bottomSheetEvents = BottomSheetBehavior.from(bottomSheetEvents)
        // Both sheets start hidden. Only the buttons or the mode switch expand them.
        this.bottomSheetEvents?.state = BottomSheetBehavior.STATE_HIDDEN
        val bottomSheetCompass: RelativeLayout =
            v.findViewById(R.id.compass_panel_layout)
        this.bottomSheetCompass = BottomSheetBehavior.from(bottomSheetCompass)
        this.bottomSheetCompass?.state = BottomSheetBehavior.STATE_HIDDEN
        val menuButton = v.findViewById<ImageView>(R.id.menuButton)
        menuButton.setOnClickListener { showMenu() }
        // The back label returns from the reader to the table of contents.
        val backButton = v.findViewById<TextView>(R.id.back)
        backButton.setOnClickListener { showTableOfContent() }
        val shareButton = v.findViewById<ClickableImageView>(R.id.shareButton)
        // The share button opens the prayer times sheet.
        shareButton.setOnClickListener { showDayEvents() }
        val compassButton = v.findViewById<ImageView>(R.id.compass)
        compassButton.setOnClickListener { showCompass() }
        val crossButton = v.findViewById<ImageView>(R.id.cross)
        // The cross closes the compass sheet; the sensor keeps running until onPause.
        crossButton.setOnClickListener {
            this.bottomSheetCompass?.state = BottomSheetBehavior.STATE_HIDDEN
        }
        compassArrow = v.findViewById(R.id.compass_arrow)
        switchLang = v.findViewById(R.id.switchLang)
        // The check against isHungarian prevents a loop. Opening or closing swipeLayout fires
        // onOpen or onClose, which sets the switch to the same value, and this listener then finds
        // nothing to change.
        switchLang.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            if (isHungarian != isChecked) {
                isHungarian = isChecked
                if (isChecked) swipeLayout.open(true) else swipeLayout.close(true)
            }
            if (isChecked) logToFirebaseSelectedBookLanguage("Hungarian") else
                logToFirebaseSelectedBookLanguage("Hebrew")
        }
        switchNowAll = v.findViewById(R.id.switchNowAll)
        // Rebuilds the table from bookList or nowBookList. isShowAll changes along with it, so a
        // tapped row is looked up in the list the adapter shows.
        switchNowAll.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            isShowAll = isChecked
            if (isShowAll) fillTableOfContent() else fillTableOfContentNow()
        }
        switchMode = v.findViewById(R.id.switchMode)
        // Checked shows every alternative time; unchecked shows only the first of each group. The
        // sheet is expanded so the change can be seen.
        switchMode.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            initEventsList(isChecked)
            this.bottomSheetEvents?.state = BottomSheetBehavior.STATE_EXPANDED
        }
        header = v.findViewById(R.id.header)
        bookView = v.findViewById(R.id.bookView)
        contentView = v.findViewById(R.id.contentView)
        subHeader = v.findViewById(R.id.subheader)
        // Stays hidden until a table fill makes it visible.
        subHeader.visibility = View.GONE
        chaptersList = v.findViewById(R.id.chaptersList)
        bookPanelList = v.findViewById(R.id.bookPanelList)
        pdfViewHeb = v.findViewById(R.id.pdfViewHeb)
        pdfViewHu = v.findViewById(R.id.pdfViewHu)
        swipeLayout = v.findViewById(R.id.swipeLayout)
        // Builds the full table first; initKosherJavaApi below replaces it with the now-list.
        fillTableOfContent()
        swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
            override fun onStartOpen(layout: SwipeLayout) {}
            // Opening the swipe layout is treated as choosing Hungarian, and closing it as Hebrew.
            override fun onOpen(layout: SwipeLayout) {
                switchLang.isChecked = true
            }

            override fun onStartClose(layout: SwipeLayout) {}
            override fun onClose(layout: SwipeLayout) {
                switchLang.isChecked = false
            }

            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {}
            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {}
        })
        chaptersList.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                // A group header opens nothing.
                if (types[position] == 0) return
                // Only book rows reach here, so indexes[position] is a position in bookList or
                // nowBookList, matching isShowAll.
                currentPosition = indexes[position]
                // isHungarian is cleared before the switch is set. The switch listener therefore
                // sees no change and leaves swipeLayout where it is, but it still logs Hebrew.
                isHungarian = false
                switchLang.isChecked = isHungarian
                openChapter(indexes[position], isHungarian, isShowAll)
                // The book slides in while the contents slide out, and anim's listener hides
                // contentView when it finishes.
                bookView.startAnimation(anim)
                contentView.startAnimation(animBg)
            }
        })
        // Loaded after the click listener is registered. That is enough, because clicks can only
        // arrive after onCreateView returns.
        anim = AnimationUtils.loadAnimation(context, R.anim.right_left)
        animBg = AnimationUtils.loadAnimation(context, R.anim.right_left_bg)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                bookView.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                contentView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        animBackBg = AnimationUtils.loadAnimation(context, R.anim.left_right_bg)
        animBack = AnimationUtils.loadAnimation(context, R.anim.left_right)
        // The back animation starts the contents' animation when it begins, so showTableOfContent
        // only has to start one animation.
        animBack.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                contentView.visibility = View.VISIBLE
                contentView.startAnimation(animBackBg)
            }

            override fun onAnimationEnd(animation: Animation) {
                bookView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        // Must follow the findViewById calls, because it fills bookPanelList and chaptersList.
        initKosherJavaApi()
        enterAnimation()
        return v
    }

    private fun showCompass() {
        bottomSheetCompass?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun showDayEvents() {
        bottomSheetEvents?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Shows nowBookList as a flat table with no header rows and an empty blocks list. Types are
     * all 1 and indexes run from 0 to size − 1. An empty nowBookList gives an empty table.
     */
    private fun fillTableOfContentNow() {
        blocks.clear()
        types.clear()
        indexes.clear()
        for (i in nowBookList.indices) {
            types.add(1)
            indexes.add(i)
        }
        // Also hides the reader, so switching tables always returns to the contents.
        subHeader.visibility = View.VISIBLE
        bookView.visibility = View.GONE
        val layoutManager = LinearLayoutManager(activity)
        chaptersList.layoutManager = layoutManager
        val adapter: ChaptersAdapter? =
            context?.let {
                ChaptersAdapter(
                    nowBookList,
                    blocks,
                    types, indexes,
                    it
                )
            }
        chaptersList.adapter = adapter
    }

    /**
     * Loads the chosen book into both PDF views: pathEn, which holds the "Hebrew/" asset paths,
     * goes into pdfViewHeb, and pathHu goes into pdfViewHu. The book comes from bookList when
     * isShowAll is true and from nowBookList otherwise. position must come from indexes built for
     * that same list.
     */
    private fun openChapter(position: Int, isHungarian: Boolean, isShowAll: Boolean) {
        try {
            // Clears the previous chapter's documents before the next ones load.
            pdfViewHeb.recycle()
            pdfViewHu.recycle()
            if (isShowAll) {
                pdfViewHeb.fromAsset(bookList[position].pathEn).load()
                pdfViewHu.fromAsset(bookList[position].pathHu).load()
                bookList[position].titleEn?.let { logToFirebaseSelectedBookPart(it) }
            } else {
                pdfViewHu.fromAsset(nowBookList[position].pathHu).load()
                pdfViewHeb.fromAsset(nowBookList[position].pathEn).load()
                nowBookList[position].titleEn?.let { logToFirebaseSelectedBookPart(it) }
            }
            // Both branches make both views visible. The Hungarian case differs only in opening
            // swipeLayout, the state the language switch treats as Hungarian.
            if (isHungarian) {
                swipeLayout.open()
                pdfViewHu.visibility = View.VISIBLE
                pdfViewHeb.visibility = View.VISIBLE
            } else {
                pdfViewHeb.visibility = View.VISIBLE
                pdfViewHu.visibility = View.VISIBLE
            }
            bookView.visibility = View.VISIBLE
            contentView.visibility = View.GONE
        } catch (e: Exception) {
        }
    }

    /**
     * Fills bookList in a fixed order: 17 morning entries (group 1), Mincha (2), Evening prayer
     * and Counting of Omer (3), 12 blessings (4) and 3 others (5). Each PrayerBook takes an id, a
     * Hebrew asset path, a Hungarian asset path, a group, and an English and a Hungarian title.
     * group − 1 picks the section title in blocks. Every call appends.
     */
    private fun createBooksList() {
        bookList.add(
            PrayerBook(
                1,
                "Hebrew/1_morning/01-AlephBet.pdf",
                "Hungarian/1_morning/01-AlephBet.pdf",
                1,
                "Aleph Bet",
                "Alef-bét"
            )
        )
        bookList.add(
            PrayerBook(
                2,
                "Hebrew/1_morning/02-Morning_prayers_for_children.pdf",
                "Hungarian/1_morning/02-Morning_prayers_for_children.pdf",
                1,
                "Morning prayers for children",
                "Reggeli ima gyerekeknek"
            )
        )
        bookList.add(
            PrayerBook(
                3,
                "Hebrew/1_morning/03-Morning_blessings.pdf",
                "Hungarian/1_morning/03-Morning_blessings.pdf",
                1,
                "Morning blessings",
                "Reggeli áldások"
            )
        )
        bookList.add(
            PrayerBook(
                4,
                "Hebrew/1_morning/04-Morning_prayers.pdf",
                "Hungarian/1_morning/04-Morning_prayers.pdf",
                1,
                "Morning prayers",
                "Reggeli imádság"
            )
        )
        bookList.add(
            PrayerBook(
                5,
                "Hebrew/1_morning/05-Hallel.pdf",
                "Hungarian/1_morning/05-Hallel.pdf",
                1,
                "Hallel",
                "Hállél"
            )
        )
        bookList.add(
            PrayerBook(
                6,
                "Hebrew/1_morning/06-Tachanun.pdf",
                "Hungarian/1_morning/06-Tachanun.pdf",
                1,
                "Tachanun",
                "Táchnun"
            )
        )
        bookList.add(
            PrayerBook(
                7,
                "Hebrew/1_morning/07-Torah_reading.pdf",
                "Hungarian/1_morning/07-Torah_reading.pdf",
                1,
                "Torah readings",
                "Tóra olvasmány"
            )
        )
        bookList.add(
            PrayerBook(
                8,
                "Hebrew/1_morning/08-Ashrei.pdf",
                "Hungarian/1_morning/08-Ashrei.pdf",
                1,
                "Ashrei",
                "Ásré"
            )
        )
        bookList.add(
            PrayerBook(
                9,
                "Hebrew/1_morning/09-Mussaf_for_Rosh_Chodesh.pdf",
                "Hungarian/1_morning/09-Mussaf_for_Rosh_Chodesh.pdf",
                1,
                "Mussaf for Rosh Chodesh",
                "Muszáf ima Ros hásánára"
            )
        )
        bookList.add(
            PrayerBook(
                10,
                "Hebrew/1_morning/10-SOTD_Sunday.pdf",
                "Hungarian/1_morning/10-SOTD_Sunday.pdf",
                1,
                "Song of the day: Sunday",
                "Napi zsoltár: Vasárnap"
            )
        )
        bookList.add(
            PrayerBook(
                11,
                "Hebrew/1_morning/11-SOTD_Monday.pdf",
                "Hungarian/1_morning/11-SOTD_Monday.pdf",
                1,
                "Song of the day: Monday",
                "Napi zsoltár: Hétfő"
            )
        )
        bookList.add(
            PrayerBook(
                12,
                "Hebrew/1_morning/12-SOTD_Tuesday.pdf",
                "Hungarian/1_morning/12-SOTD_Tuesday.pdf",
                1,
                "Song of the day: Tuesday",
                "Napi zsoltár: Kedd"
            )
        )
        bookList.add(
            PrayerBook(
                13,
                "Hebrew/1_morning/13-SOTD_Wednesday.pdf",
                "Hungarian/1_morning/13-SOTD_Wednesday.pdf",
                1,
                "Song of the day: Wednesday",
                "Napi zsoltár: Szerda"
            )
        )
        bookList.add(
            PrayerBook(
                14,
                "Hebrew/1_morning/14-SOTD_Thursday.pdf",
                "Hungarian/1_morning/14_SOTD_Thursday.pdf",
                1,
                "Song of the day: Thursday",
                "Napi zsoltár: Csütörtök"
            )
        )
        bookList.add(
            PrayerBook(
                15,
                "Hebrew/1_morning/15-SOTD_Friday.pdf",
                "Hungarian/1_morning/15-SOTD_Friday.pdf",
                1,
                "Song of the day: Friday",
                "Napi zsoltár: Péntek"
            )
        )
        bookList.add(
            PrayerBook(
                16,
                "Hebrew/1_morning/16-End_of_Morning_Prayers.pdf",
                "Hungarian/1_morning/16-End_of_Morning_Prayers.pdf",
                1,
                "End of morning prayers",
                "A reggeli imádság vége"
            )
        )
        bookList.add(
            PrayerBook(
                17,
                "Hebrew/1_morning/17-mussafForFesivals.pdf",
                "Hungarian/1_morning/17-mussafForFesivals.pdf",
                1,
                "Mussaf for fesivals",
                "Ünnepi Muszáf ima"
            )
        )
        // bookList[17], the only afternoon book, which the afternoon branch adds.
        bookList.add(
            PrayerBook(
                18,
                "Hebrew/2_afternoon/01-Mincha.pdf",
                "Hungarian/2_afternoon/01-Mincha.pdf",
                2,
                "Mincha",
                "Minchá"
            )
        )
        // bookList[18], which opens the evening list.
        bookList.add(
            PrayerBook(
                19,
                "Hebrew/3_evening/01-Evening_Prayer.pdf",
                "Hungarian/3_evening/01-Evening_Prayer.pdf",
                3,
                "Evening prayer",
                "Esti imádság"
            )
        )
        // bookList[19], which every time window adds while the Omer is counted.
        bookList.add(
            PrayerBook(
                20,
                "Hebrew/3_evening/02-Counting_of_the_Omer.pdf",
                "Hungarian/3_evening/02-Counting_of_the_Omer.pdf",
                3,
                "Counting of Omer",
                "Ómer-számlálás"
            )
        )
        bookList.add(
            PrayerBook(
                21,
                "Hebrew/4_blessings/01-Blessing_for_meals.pdf",
                "Hungarian/4_blessings/01-Blessing_for_meals.pdf",
                4,
                "Blessing for meals",
                "Áldás ételekre"
            )
        )
        bookList.add(
            PrayerBook(
                22,
                "Hebrew/4_blessings/02-Blessing_after_meals.pdf",
                "Hungarian/4_blessings/02-Blessing_after_meals.pdf",
                4,
                "Blessing after meals",
                "Étkezés utáni áldás"
            )
        )
        bookList.add(
            PrayerBook(
                23,
                "Hebrew/4_blessings/03-Wedding.pdf",
                "Hungarian/4_blessings/03-Wedding.pdf",
                4,
                "Wedding blessings",
                "Esküvői áldás"
            )
        )
        bookList.add(
            PrayerBook(
                24,
                "Hebrew/4_blessings/04-Brit_Milah.pdf",
                "Hungarian/4_blessings/04-Brit_Milah.pdf",
                4,
                "Brit Milah",
                "Brit milá"
            )
        )
        bookList.add(
            PrayerBook(
                25,
                "Hebrew/4_blessings/05-Various_Blessings.pdf",
                "Hungarian/4_blessings/05-Various_Blessings.pdf",
                4,
                "Various blessings",
                "Áldások"
            )
        )
        bookList.add(
            PrayerBook(
                26,
                "Hebrew/4_blessings/06-Sukkot.pdf",
                "Hungarian/4_blessings/06-Sukkot.pdf",
                4,
                "Sukkot",
                "Szukkot"
            )
        )
        bookList.add(
            PrayerBook(
                27,
                "Hebrew/4_blessings/07-Chanuka.pdf",
                "Hungarian/4_blessings/07-Chanukah.pdf",
                4,
                "Chanukah",
                "Chánuká"
            )
        )
        bookList.add(
            PrayerBook(
                28,
                "Hebrew/4_blessings/08-Blessing_the_new_Moon.pdf",
                "Hungarian/4_blessings/08-Blessing_the_new_Moon.pdf",
                4,
                "Blessing the new moon",
                "Áldás újholdkor"
            )
        )
        bookList.add(
            PrayerBook(
                29,
                "Hebrew/4_blessings/09-Purim.pdf",
                "Hungarian/4_blessings/09-Purim.pdf",
                4,
                "Purim",
                "Purim"
            )
        )
        bookList.add(
            PrayerBook(
                30,
                "Hebrew/4_blessings/10-Search_for_Chametz.pdf",
                "Hungarian/4_blessings/10-Search_for_Chametz.pdf",
                4,
                "Search for Chametz",
                "Cháméc kutatás"
            )
        )
        bookList.add(
            PrayerBook(
                31,
                "Hebrew/4_blessings/11-Traveler_s_Prayer.pdf",
                "Hungarian/4_blessings/11-Traveler_s_Prayer.pdf",
                4,
                "Travelers prayer",
                "Úti ima"
            )
        )
        bookList.add(
            PrayerBook(
                32,
                "Hebrew/4_blessings/12-Havdalah.pdf",
                "Hungarian/4_blessings/12-Havdalah.pdf",
                4,
                "Havdalah",
                "Hávdálá"
            )
        )
        // bookList[32], which closes the evening list.
        bookList.add(
            PrayerBook(
                33,
                "Hebrew/5_other/01-Prayer_before_retiring.pdf",
                "Hungarian/5_other/01-Prayer_before_retiring.pdf",
                5,
                "Prayer before retiring",
                "Lefekvés előtti ima"
            )
        )
        bookList.add(
            PrayerBook(
                34,
                "Hebrew/5_other/02-Mourners_Kaddish.pdf",
                "Hungarian/5_other/02-Mourners_Kaddish.pdf",
                5,
                "Mourners Kaddish",
                "Gyászolók kádisa"
            )
        )
        bookList.add(
            PrayerBook(
                35,
                "Hebrew/5_other/03-Pirkei_Avot.pdf",
                "Hungarian/5_other/03-Pirkei_Avot.pdf",
                5,
                "Pirkei Avot",
                "Pirké Ávot"
            )
        )
    }

    /**
     * Only starts animBack. Its listener animates the contents back in and hides the reader when
     * it ends.
     */
    private fun showTableOfContent() {
        bookView.startAnimation(animBack)
    }

    /**
     * Shows the reader once a PDF view reports that its document has loaded.
     */
    override fun loadComplete(nbPages: Int) {
        bookView.visibility = View.VISIBLE
        contentView.visibility = View.GONE
    }

    /**
     * Rebuilds the full table from bookList, with five localized section titles and a header row
     * before each change of group.
     */
    private fun fillTableOfContent() {
        blocks.clear()
        types.clear()
        indexes.clear()
        val sharePrefSettings =
            context?.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
        // Any saved locale other than "en" (ignoring case), or none, gets the Hungarian block titles.
        // Without a context, the !! throws.
        val currentLocale = sharePrefSettings?.getString("locale", "hu")
        if (currentLocale!!.compareTo("en", ignoreCase = true) == 0) {
            blocks.add("Morning prayers")
            blocks.add("Afternoon prayers")
            blocks.add("Evening prayers")
            blocks.add("Blessings")
            blocks.add("Other")
        } else {
            blocks.add("Reggeli imádság")
            blocks.add("Délutáni imádság")
            blocks.add("Esti imádság")
            blocks.add("Áldások")
            blocks.add("Egyéb")
        }

        // This uses the same header and row scheme as initEventsList. With the five book groups,
        // headers fall before positions 0, 17, 18, 20 and 32. Around Mincha this gives types [...,
        // 1, 0, 1] and indexes [..., 16, 1, 17].
        types.add(0)
        indexes.add(0)
        types.add(1)
        indexes.add(0)
        for (i in 1 until bookList.size) {
            if (bookList[i].group != bookList[i - 1].group) {
                types.add(0)
                bookList[i].group?.let { indexes.add(it - 1) }
            }
            types.add(1)
            indexes.add(i)
        }

        subHeader.visibility = View.VISIBLE
        bookView.visibility = View.GONE
        val layoutManager = LinearLayoutManager(activity)
        chaptersList.layoutManager = layoutManager
        val adapter: ChaptersAdapter? =
            context?.let {
                ChaptersAdapter(
                    bookList,
                    blocks,
                    types, indexes,
                    it
                )
            }
        chaptersList.adapter = adapter
    }

    /**
     * Called with the adapter position of the tapped row and the row's view.
     */
    interface OnItemClickListener {
        fun onItemClicked(position: Int, view: View)
    }

    /**
     * Makes rows clickable without adapter support. Each child gets a click listener while
     * attached and loses it when detached, so recycled views carry no stale listener. The position
     * is looked up at click time, so it follows the row's current adapter position.
     */
    fun RecyclerView.addOnItemClickListener(onClickListener: OnItemClickListener) {
        this.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnClickListener(null)
            }

            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener {
                    onClickListener.onItemClicked(this@addOnItemClickListener.getChildAdapterPosition(view), it)
                }
            }
        })
    }

    /**
     * Leaves for the menu: it slides the header up, clears the whole back stack and replaces this
     * fragment with MenuFragment using a fade. The header animation is not waited for, and the
     * transaction is committed straight away.
     */
    private fun showMenu() {
        exitAnimation()
        val fragmentMenu = MenuFragment()
        val fragmentManager = activity?.supportFragmentManager
        val fragmentTransaction = fragmentManager?.beginTransaction()
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentTransaction?.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        fragmentTransaction?.replace(R.id.fragment_container, fragmentMenu)
        fragmentTransaction?.commit()
    }

    override fun onBackPressed() {
        // In the reader, back returns to the contents; from the contents it goes to the menu.
        if (bookView.visibility == View.VISIBLE) showTableOfContent() else showMenu()
    }

    /**
     * Example: a device facing east (azimuth 90) with a bearing of 0 gives −90. The arrow turns a
     * quarter turn counterclockwise, so on screen it still points north.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // values[0] of TYPE_ORIENTATION is the device azimuth in degrees. Subtracting it from the
        // bearing turns the arrow relative to where the device points. The bearing runs from the
        // place the day times are computed for to Jerusalem.
        val angle =
            -event.values[0] + vehicleBearing(czc.geoLocation.latitude, czc.geoLocation.longitude, 31.771959, 35.217018)
        val rotateAnimation = RotateAnimation(
            currentDegree,
            angle,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        // Two milliseconds makes each turn almost instant. fillAfter keeps the arrow at the new
        // angle after the animation ends.
        rotateAnimation.duration = 2
        rotateAnimation.fillAfter = true
        compassArrow.startAnimation(rotateAnimation)
        this.currentDegree = angle
    }

    // lat1&long1 - current location
    // lat2&long2 - Destination (Jerusalem)
    fun vehicleBearing(lat1: Double, long1: Double, lat2: Double, long2: Double): Float {
        val phi1: Double = Math.toRadians(lat1)
        val lambda1: Double = Math.toRadians(long1)
        val phi2: Double = Math.toRadians(lat2)
        val lambda2: Double = Math.toRadians(long2)
        // This is the initial great-circle bearing: y and x are the east and north parts of the
        // direction to the destination. atan2 gives -180 to 180 degrees, clockwise from north.
        val y: Double = sin(lambda2 - lambda1) * cos(phi2)
        val x: Double = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(lambda2 - lambda1)

        return Math.toDegrees(atan2(y, x)).toFloat()
    }

    /**
     * Accuracy changes are ignored, and every reading is used as it arrives.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Slides the header down into place from one header height above, over 200 ms. Runs when the
     * view is created.
     */
    private fun enterAnimation() {
        val animate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        )
        animate.duration = 200
        header.startAnimation(animate)
    }

    /**
     * The reverse of enterAnimation: it slides the header up out of view before the menu replaces
     * this fragment.
     */
    private fun exitAnimation() {
        val animate = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f
        )
        animate.duration = 200
        header.startAnimation(animate)
    }
}
