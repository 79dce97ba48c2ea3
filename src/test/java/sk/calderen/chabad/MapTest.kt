/*
 * Tests the map screen, and the menu's storing of the device location, under Robolectric. The
 * start helper sets the locale, grants or withholds location permission and sets the last known
 * GPS location, then launches MainActivity. openMap waits until the GoogleMap has markers, or
 * until a permission request has been made. Nearby centres are grouped into cluster markers that
 * have no title, so zoomIntoClusters taps them until only single centres remain before titles are
 * compared. Many steps are followed by settle, a fixed 400 ms idle, because marker and icon taps
 * take effect through posted work. Two geocoder shadows, chosen per test with @Config, give the
 * menu either a town name or a failing service.
 */
package sk.calderen.chabad

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.IOException
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import sk.calderen.chabad.StandIns.idleUntil
import sk.calderen.chabad.model.pojo.Center
import sk.calderen.chabad.model.pojo.CommunityCenter
import sk.calderen.chabad.ui.MainActivity
import sk.calderen.chabad.ui.MapFragment
import sk.calderen.chabad.ui.MenuFragment
import sk.calderen.chabad.utils.GlobalObjects

/** The geocoder names the device's town (Robolectric's answers nothing). */
@Implements(Geocoder::class)
class BudapestGeocoder {
    /**
     * Stands in for Geocoder.getFromLocation in tests that list this shadow; it returns a single
     * address whose locality is the town the menu test expects.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply { locality = "Budapest" })
}

/** A geocoder whose service can't be reached. */
@Implements(Geocoder::class)
class UnreachableGeocoder {
    /**
     * Throws IOException, which Geocoder.getFromLocation can throw when its service fails; the
     * menu must then store the coordinates without a town name.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("Service not Available")
}

@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Getters rather than stored fields, so each use gets the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("initialisation", 0)

    /** The device stands in Budapest, Deák tér. */
    private val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.4979; longitude = 19.0546 }

    /** The stand-in's fourteen centres. */
    private val centres = listOf("Great Synagogue", "Jewish Museum", "Community Office", "Kozma Street Cemetery",
        "Kosher Restaurant Hadas", "Kosher Shop", "Chabad School", "Elderly Home", "Sheltered Housing",
        "Israeli Cultural Institute", "Heydukova Synagogue", "Jewish Community Bratislava", "Zvonárska Synagogue",
        "Kosher Kitchen Košice")

    /** Language, location permission and the device's last location, then the app from its start. */
    private fun start(locale: String = "en", granted: Boolean = true): MainActivity {
        // commit writes the locale synchronously, so the app starts in that language.
        prefs.edit().putString("locale", locale).commit()
        // Without the grant, the map asks for permission instead of loading centres, and
        // openMap(granted = false) waits for that request.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Set before launch so a location is available as soon as the app asks for it.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        return StandIns.launch()
    }

    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * The condition is never true, so this idles the full 400 ms every time.
     */
    private fun settle() = idleUntil(400) { false }

    /** Menu → Map: the map once its markers are drawn, or once the location permission is asked for. */
    private fun MainActivity.openMap(granted: Boolean = true): GoogleMap {
        findViewById<View>(R.id.mapButton).performClick()
        // Once the map fragment's view exists, its child SupportMapFragment is attached and can be
        // found.
        assertTrue(idleUntil(30000) { (screen() as? MapFragment)?.view != null })
        var map: GoogleMap? = null
        (screen()!!.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // With the permission, markers show that the map is ready; without it, a recorded
        // permission request shows that the screen has finished starting.
        assertTrue(idleUntil(30000) { if (granted) map?.markers?.isNotEmpty() == true else shadowOf(this).lastRequestedPermission != null })
        settle()
        return map!!
    }

    /**
     * Cluster markers have no title, so this list holds nulls until the clusters are opened.
     */
    private val GoogleMap.titles get() = markers.map { it.title }

    /** Taps cluster markers (drawn without a title) until every marker is one centre. */
    private fun GoogleMap.zoomIntoClusters() {
        while (true) {
            // When no untitled marker is left, the Elvis operator returns and the loop ends; each
            // tap zooms into one cluster.
            clickMarker(markers.firstOrNull { it.title == null } ?: return)
            // The idle lets re-clustering finish before the next untitled marker is searched for.
            settle()
        }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** A row of a list, once laid out and clickable. */
    private fun RecyclerView.row(title: String): View {
        var row: View? = null
        assertTrue(idleUntil(30000) {
            // Rows are scanned again on each poll because the list can rebind while results
            // arrive.
            row = (0 until childCount).map { getChildAt(it) }
                .firstOrNull { (it as ViewGroup).findTextView()?.text.toString() == title }
            row != null
        })
        return row!!
    }

    /**
     * Looks only at direct children, so a title inside a nested layout is not found and null is
     * returned.
     */
    private fun ViewGroup.findTextView(): TextView? =
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()

    /**
     * Returns whether the sheet reached the expanded state within the timeout; callers assert the
     * result.
     */
    private fun MainActivity.sheetExpanded() = idleUntil(30000) {
        BottomSheetBehavior.from(findViewById<View>(R.id.map_panel_layout)).state == BottomSheetBehavior.STATE_EXPANDED
    }

    /** Native graphics: the count icons hold their drawn digits. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mapShowsEveryCentreInItsCategoryPinWithCountsAndFitsTheCamera() {
        val main = start()
        val map = main.openMap()
        // The camera fits Budapest, Bratislava and Košice: zoomed in from the world view, between them.
        val camera = map.cameraPosition
        // The camera's toString is used as the failure message, so a failing run shows the actual
        // position.
        assertTrue(camera.toString(), camera.zoom > 5f && camera.zoom < 9f)
        // The ranges keep the target between the southwest and northeast extremes of the three
        // cities' centres.
        assertTrue(camera.toString(), camera.target.latitude in 47.48..48.72 && camera.target.longitude in 17.11..21.27)
        map.zoomIntoClusters()
        // Both lists are sorted because marker order is not fixed.
        assertEquals(centres.sorted(), map.titles.sortedBy { it })
        fun icon(title: String) = map.markers.first { it.title == title }.icon.toDrawable(main)
        // createdFromResId shows which category pin a single centre was given.
        assertEquals(R.drawable.mark_cem, shadowOf(icon("Kozma Street Cemetery")).createdFromResId)
        assertEquals(R.drawable.mark_inst, shadowOf(icon("Israeli Cultural Institute")).createdFromResId)
        // Centres sharing a location show their count instead of a category pin.
        val three = (icon("Great Synagogue") as BitmapDrawable).bitmap
        val two = (icon("Elderly Home") as BitmapDrawable).bitmap
        assertTrue(three.sameAs((icon("Community Office") as BitmapDrawable).bitmap))
        assertFalse(three.sameAs(two))
    }

    @Test
    fun aCategoryIconShowsOnlyItsCentresAndTheGroupWidgetShowsAllAgain() {
        val main = start()
        val map = main.openMap()
        // The total is kept to check that the group widget brings every marker back.
        val all = map.titles.size
        val icons = main.findViewById<ViewGroup>(R.id.categoryLayout)
        (icons.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        settle()
        assertEquals(listOf("Great Synagogue", "Heydukova Synagogue", "Zvonárska Synagogue"), map.titles.sortedBy { it })
        // Choosing a category swaps the icon row for the selected-group widget, and tapping the
        // widget swaps them back.
        assertTrue(main.shown(R.id.selectedGroup))
        assertFalse(main.shown(R.id.categoryLayout))
        assertEquals("SYNAGOGUES", main.text(R.id.selGroupTitle))
        main.click(R.id.selectedGroup)
        settle()
        assertEquals(all, map.titles.size)
        assertTrue(main.shown(R.id.categoryLayout))
        assertFalse(main.shown(R.id.selectedGroup))
        // In Hungarian the widget names the category in Hungarian.
        prefs.edit().putString("locale", "hu").commit()
        (icons.getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        // The language is picked up from the preference without restarting the app, so the next
        // category choice uses it.
        settle()
        // The second wrapper is the cemeteries category, which has one centre.
        assertEquals(listOf("Kozma Street Cemetery"), map.titles)
        assertEquals("TEMETŐK", main.text(R.id.selGroupTitle))
    }

    @Test
    fun searchFiltersTheListAndAResultOpensItsDetails() {
        val main = start()
        val map = main.openMap()
        // With submit false, the list is filtered as the text changes, without submitting the
        // query.
        main.findViewById<SearchView>(R.id.points).setQuery("kosher", false)
        val list = main.findViewById<RecyclerView>(R.id.centersSearchList)
        // Three centre titles contain "kosher" when case is ignored.
        assertTrue(idleUntil(30000) { list.adapter?.itemCount == 3 })
        assertTrue(main.shown(R.id.centersSearchList))
        list.row("Kosher Shop").performClick()
        settle()
        // Choosing a result hides the list, moves the camera to the centre at zoom 14 and expands
        // the detail sheet.
        assertFalse(main.shown(R.id.centersSearchList))
        assertEquals(47.49904, map.cameraPosition.target.latitude, 1e-6)
        assertEquals(14f, map.cameraPosition.zoom)
        assertTrue(main.sheetExpanded())
        assertEquals("Kosher Shop", main.text(R.id.centerTitle))
        assertEquals("KOSHER FOOD", main.text(R.id.centerCategory))
    }

    @Test
    fun searchBeforeTheLocationIsGrantedThenTheGrantShowsTheCentres() {
        val main = start(granted = false)
        val map = main.openMap(granted = false)
        // No centres yet: typing or a category finds nothing, and fails nothing.
        main.findViewById<SearchView>(R.id.points).setQuery("kosher", false)
        (main.findViewById<ViewGroup>(R.id.categoryLayout).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        // Tapping the widget after the icon, while no centres are loaded, must not fail.
        main.click(R.id.selectedGroup)
        settle()
        val request = shadowOf(main).lastRequestedPermission
        // Only fine location is requested.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // The grant is recorded before the result is delivered, so the permission check passes
        // when the centres load.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The result is delivered by hand because Robolectric shows no permission dialog.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(idleUntil(30000) { map.markers.isNotEmpty() })
        map.zoomIntoClusters()
        assertEquals(centres.sorted(), map.titles.sortedBy { it })
    }

    @Test
    fun aMarkerOpensTheDetailsWithTheLocationsOtherCentres() {
        val main = start()
        val map = main.openMap()
        map.clickMarker(map.markers.first { it.title == "Heydukova Synagogue" })
        settle()
        assertTrue(main.sheetExpanded())
        assertEquals("Heydukova Synagogue", main.text(R.id.centerTitle))
        assertEquals("SYNAGOGUES", main.text(R.id.centerCategory))
        // The address row shows the town followed by the street.
        assertEquals("Bratislava, Heydukova 11-13", main.text(R.id.centerAddr))
        // The distance is not fixed exactly; the pattern accepts a dot or a comma as the decimal
        // separator.
        assertTrue(main.text(R.id.centerDistance), main.text(R.id.centerDistance).matches(Regex("1\\d\\d[.,]\\d\\d km")))
        assertEquals("Prayers on Shabbat and holidays.", main.text(R.id.centerDescription))
        assertEquals("Rabbi B. Myers", main.text(R.id.centerRabbi))
        assertEquals("+421 2 5550 1101", main.text(R.id.centerPhone))
        assertEquals("synagoga@example.org", main.text(R.id.centerMail))
        assertEquals("www.example.org/heydukova", main.text(R.id.centerWeb))
        // Each of these rows is visible when the centre has a value for it.
        for (row in listOf(R.id.itemAddr, R.id.itemRabbi, R.id.itemPhone, R.id.itemMail, R.id.itemWeb, R.id.moreLayout)) {
            assertTrue(main.shown(row))
        }
        // The location's other centre, tapped: its details, without the rows it has no value for.
        main.findViewById<RecyclerView>(R.id.mapPanelList).row("Jewish Community Bratislava").performClick()
        settle()
        assertEquals("Jewish Community Bratislava", main.text(R.id.centerTitle))
        assertEquals("COMMUNITY CENTRES", main.text(R.id.centerCategory))
        assertFalse(main.shown(R.id.itemRabbi))
        assertFalse(main.shown(R.id.itemMail))
        assertTrue(main.shown(R.id.itemWeb))
        // The panel still lists the first centre, so it keeps showing the whole location.
        main.findViewById<RecyclerView>(R.id.mapPanelList).row("Heydukova Synagogue")
    }

    @Test
    fun contactRowsAndTheRouteChooserStartTheirIntents() {
        val main = start()
        val map = main.openMap()
        map.clickMarker(map.markers.first { it.title == "Heydukova Synagogue" })
        settle()
        // The shadow queues started intents, and each nextStartedActivity call takes the oldest
        // one.
        val started = shadowOf(main)
        main.click(R.id.itemPhone)
        // The phone row opens the dialler with a tel URI rather than placing a call.
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+421 2 5550 1101", it.data.toString()) }
        main.click(R.id.itemMail)
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:synagoga@example.org", it.data.toString()) }
        main.click(R.id.itemWeb)
        // An http scheme is added to the stored web address.
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("http://www.example.org/heydukova", it.data.toString()) }
        main.click(R.id.itemAddr)
        // The address row opens a chooser of route apps, which closes after a choice.
        assertTrue(main.shown(R.id.selectRouteAppView))
        main.click(R.id.openGoogleMapsItem)
        started.nextStartedActivity.let {
            assertEquals("com.google.android.apps.maps", it.`package`)
            // The navigation intent names the app's package and passes the address as its query.
            assertEquals("google.navigation:q=Bratislava, Heydukova 11-13", it.data.toString())
        }
        assertFalse(main.shown(R.id.selectRouteAppView))
        main.click(R.id.itemAddr)
        main.click(R.id.openMapsMeItem)
        started.nextStartedActivity.let {
            assertEquals("com.mapswithme.maps.pro", it.`package`)
            // This app gets the destination coordinates as extras rather than in the URI.
            assertEquals(48.14701, it.getSerializableExtra("lat_to") as Double, 1e-9)
        }
        main.click(R.id.itemAddr)
        main.click(R.id.openWazeItem)
        started.nextStartedActivity.let {
            assertEquals("com.waze", it.`package`)
            // This app gets the coordinates and a navigate flag in its URI.
            assertEquals("waze://?ll=48.14701,17.11205&navigate=yes", it.data.toString())
        }
        // Without the apps installed: the not-installed toasts.
        shadowOf(app).checkActivities(true)
        main.click(R.id.itemAddr)
        main.click(R.id.openMapsMeItem)
        assertEquals(main.getString(R.string.noMapsMeAppFound), ShadowToast.getTextOfLatestToast())
        main.click(R.id.itemAddr)
        main.click(R.id.openWazeItem)
        assertEquals(main.getString(R.string.noWazeAppFound), ShadowToast.getTextOfLatestToast())
        // The chooser closes even when the app is missing.
        assertFalse(main.shown(R.id.selectRouteAppView))
    }

    @Test
    fun locationButtonMovesToTheDeviceAndBackOrMenuReturnToTheMenu() {
        val main = start()
        val map = main.openMap()
        // The location button moves the camera to the device location at zoom 14.
        main.click(R.id.shareButton)
        settle()
        assertEquals(here.latitude, map.cameraPosition.target.latitude, 1e-6)
        assertEquals(here.longitude, map.cameraPosition.target.longitude, 1e-6)
        assertEquals(14f, map.cameraPosition.zoom)
        main.onBackPressed()
        // Back from the map returns to the menu; the menu button below does the same.
        assertTrue(idleUntil(30000) { main.screen() is MenuFragment })
        main.openMap()
        main.click(R.id.menuButton)
        assertTrue(idleUntil(30000) { main.screen() is MenuFragment })
    }

    @Test
    @Config(shadows = [BudapestGeocoder::class])
    fun menuStoresTheDeviceLocationAndItsTown() {
        start()
        // The menu stores the location and town without the map being opened; the wait covers the
        // geocoder call.
        assertTrue(idleUntil(30000) { prefs.getString("locationName", null) == "Budapest" })
        // The coordinates are stored as floats, so the expected values are converted with toFloat.
        assertEquals(here.latitude.toFloat(), prefs.getFloat("latitude", 0f))
        assertEquals(here.longitude.toFloat(), prefs.getFloat("longitude", 0f))
    }

    @Test
    @Config(shadows = [UnreachableGeocoder::class])
    fun menuStoresTheDeviceLocationWithoutTheGeocoder() {
        start()
        // The coordinates are still stored, but locationName is not written when the geocoder
        // throws.
        assertTrue(idleUntil(30000) { prefs.getFloat("latitude", 0f) == here.latitude.toFloat() })
        assertEquals(here.longitude.toFloat(), prefs.getFloat("longitude", 0f))
        assertFalse(prefs.contains("locationName"))
    }

    @Test
    fun parseCentersNamesCategoriesAndMeasuresFromTheLocation() {
        val main = start()
        // A centre of a category the map does not know, at a point other than its location's.
        val unknown = CommunityCenter(title = "Mikveh", latitude = 0.0, longitude = 0.0, categoryTitle = "MIKVEH")
        // Added before the map opens, so the parsing that runs then includes this centre alongside
        // the loaded ones.
        GlobalObjects.centers.add(Center(48.71902, 21.26103, "Košice", arrayListOf(unknown)))
        val map = main.openMap()
        // After parsing, each location's communityCenters list is expected to be non-null.
        val all = GlobalObjects.centers.flatMap { it.communityCenters!! }
        val cemetery = all.first { it.title == "Kozma Street Cemetery" }
        // The category id and Hungarian title come from the map's category table, and groupCount
        // is the number of centres at the location.
        assertEquals(1, cemetery.categoryId)
        assertEquals("TEMETŐK", cemetery.categoryTitleHu)
        assertEquals(1, cemetery.groupCount)
        val office = all.first { it.title == "Community Office" }
        assertEquals(4, office.categoryId)
        assertEquals("KÖZÖSSÉGI KÖZPONTOK", office.categoryTitleHu)
        assertEquals(3, office.groupCount)
        // Community Office is one of three centres at its location, at index 2.
        assertEquals(2, office.centerPosition)
        // Distances run from the location's coordinates to the device, in km with two decimals.
        val kozma = Location("").apply { latitude = 47.48913; longitude = 19.15324 }
        // The expected text is built with the same format and default locale, so the decimal
        // separator matches.
        assertEquals(String.format("%.2f km", kozma.distanceTo(here) / 1000), cemetery.distance)
        val kosice = Location("").apply { latitude = 48.71902; longitude = 21.26103 }
        // The centre's own 0,0 coordinates are ignored; its distance is measured from the location
        // it is stored under.
        assertEquals(String.format("%.2f km", kosice.distanceTo(here) / 1000), unknown.distance)
        // An unknown category gets no category, no Hungarian title and no marker.
        assertNull(unknown.categoryId)
        assertNull(unknown.categoryTitleHu)
        map.zoomIntoClusters()
        // A centre without a category gets no marker, even after every cluster is opened.
        assertFalse(map.titles.contains("Mikveh"))
    }
}
