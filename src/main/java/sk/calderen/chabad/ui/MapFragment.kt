/*
 * Shows a map of community centres sorted into nine categories, with a search list, a category
 * filter bar and a bottom sheet that gives details of the chosen centre. onCreateView binds the
 * views and listeners and asks for the map. onMapReady then waits for location permission, creates
 * the cluster manager and fetches the last location; that callback runs parseCenters and then
 * loadingGoogleMap, which compute distances, sort centres into the per-category lists and draw
 * them as clustered markers. Marker, search-result and bottom-sheet clicks all end in
 * showCenterInfo, which stores currentCenter for the call, mail, web and route actions. The
 * category index 0 to 8 links categoryList, the map_caregory array, categoryId, the nine lists and
 * each cluster item's category, so their orders must stay aligned.
 */
package sk.calderen.chabad.ui

import android.Manifest
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager

import dagger.hilt.android.AndroidEntryPoint

import java.io.Serializable

import sk.calderen.chabad.R
import sk.calderen.chabad.adapter.CentersFilterAdapter
import sk.calderen.chabad.adapter.MapPanelAdapter
import sk.calderen.chabad.model.pojo.Center
import sk.calderen.chabad.model.pojo.CommunityCenter
import sk.calderen.chabad.model.pojo.MapCategory
import sk.calderen.chabad.model.pojo.MarkerClusterItem
import sk.calderen.chabad.model.pojo.MarkerClusterRenderer
import sk.calderen.chabad.utils.GlobalObjects

/**
 * Hilt entry point for the map screen. It is also the map-ready callback, the back-press handler
 * and the search-list click listener, and it carries empty GoogleApiClient connection callbacks.
 * Hilt requires the hosting activity to be an entry point too.
 */
@AndroidEntryPoint
class MapFragment : Fragment(), OnMapReadyCallback, OnBackPressed,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    CentersFilterAdapter.ItemClickListener {

    /**
     * GoogleMap object
     */
    private lateinit var mMap: GoogleMap

    /**
     * Current location
     */
    private var myCurrentLocation: Location? = null

    /**
     * Bottom sheet with center details
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    /**
     * Listview with centers details
     */
    lateinit var mapPanelList: RecyclerView

    /**
     * Map categories
     */
    var categoryList: ArrayList<MapCategory> = ArrayList()

    /**
     * Created in onMapReady only once location permission is granted. Methods that can run earlier
     * check isInitialized first, while code reached from loadingGoogleMap can assume it exists.
     */
    private lateinit var clusterManager: ClusterManager<MarkerClusterItem>

    /**
     * The centre last shown by showCenterInfo. The call, mail, web and route actions read it with
     * !!, so they rely on a centre having been shown first.
     */
    var currentCenter: CommunityCenter? = null

    private lateinit var header: RelativeLayout

    private lateinit var selectedGroup: RelativeLayout

    private lateinit var selGroupLogo: ImageView

    private lateinit var selGroupTitle: TextView

    private lateinit var other1: ImageView

    private lateinit var other2: ImageView

    private lateinit var other3: ImageView

    private lateinit var categoryLayout: LinearLayout

    private lateinit var imagePhone: ImageView

    private lateinit var imageMail: ImageView

    private lateinit var imageWeb: ImageView

    private lateinit var imageAddr: ImageView

    private lateinit var itemAddr: LinearLayout

    private lateinit var itemPhone: LinearLayout

    private lateinit var itemRabbi: LinearLayout

    private lateinit var itemMail: LinearLayout

    private lateinit var itemWeb: LinearLayout

    private lateinit var moreLayout: LinearLayout

    private lateinit var centerTitle: TextView

    private lateinit var centerAddress: TextView

    private lateinit var centerCategory: TextView

    private lateinit var centerDescription: TextView

    private lateinit var centerDistance: TextView

    private lateinit var centerMail: TextView

    private lateinit var centerWeb: TextView

    private lateinit var centerPhone: TextView

    private lateinit var centerRabbi: TextView

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private lateinit var mapFragment: SupportMapFragment

    /**
     * Taken from GlobalObjects.centers in parseCenters. groupPosition indexes this list and
     * centerPosition indexes the group's communityCenters, so showCenterInfo can resolve items
     * only after parseCenters has run.
     */
    private lateinit var centers: ArrayList<Center>

    /**
     * Built in parseCenters from the flattened centre list. Until then it is null, and because of
     * the safe calls, search input typed before the centres load filters nothing.
     */
    var centersFilterAdapter: CentersFilterAdapter? = null

    private lateinit var points: SearchView

    private lateinit var centersSearchList: RecyclerView

    /**
     * Its selected state records whether centersSearchList is showing; the search listener, the
     * toggle and onItemClicked keep the two in step.
     */
    private lateinit var showFullList: ImageView

    /**
     * Chooser of routing apps. It opens with a scale animation from the address row and hides
     * after any choice or cancel.
     */
    private lateinit var selectRouteAppView: LinearLayout

    private lateinit var panelView: NestedScrollView

    /**
     * The first of nine per-category buckets, running from synagog at index 0 to other at index 8
     * and matching map_caregory. loadingGoogleMap appends to them, and showClusters and
     * showAllClusters turn them into markers.
     */
    val synagog: ArrayList<CommunityCenter> = ArrayList()

    val cemetry: ArrayList<CommunityCenter> = ArrayList()

    val education: ArrayList<CommunityCenter> = ArrayList()

    val institut: ArrayList<CommunityCenter> = ArrayList()

    val commun: ArrayList<CommunityCenter> = ArrayList()

    val food: ArrayList<CommunityCenter> = ArrayList()

    val eldery: ArrayList<CommunityCenter> = ArrayList()

    val habit: ArrayList<CommunityCenter> = ArrayList()

    val other: ArrayList<CommunityCenter> = ArrayList()

    private lateinit var googleApiClient: GoogleApiClient

    /**
     * Request code for the location request made in checkPermissions; onRequestPermissionsResult
     * acts only on this code.
     */
    private val REQUEST_LOCATION = 100

    /**
     * For firebase logs
     */
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Order matters here. categoryList must be filled before initGroupsWidget reads its icons,
     * every view must be bound before listeners use it, and header and mapFragment must exist
     * before enterAnimation runs at the end.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // This changes the host activity's window, so the white status bar stays after this screen
        // unless something else changes it.
        val window = activity?.window
        window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // The status bar colour can be set from Lollipop on. Assigning systemUiVisibility
            // replaces every other UI flag with the light-status-bar flag alone, which asks for
            // dark status icons on the white bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusBarColor = Color.WHITE
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        // Must be set here, before onResume and the filter clicks log events through it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())

        //initialize map categories for filtering
        val categoryNames = resources.getStringArray(R.array.map_caregory)
        // Both arrays are read at indices 0 to 8, so each needs at least nine entries in the same
        // order. That index becomes the category id used throughout this class.
        val categoryNamesHu = resources.getStringArray(R.array.map_caregory_hu)
        categoryList.add(MapCategory(categoryNames[0], R.drawable.synagogue, categoryNamesHu[0]))
        categoryList.add(MapCategory(categoryNames[1], R.drawable.cemetry, categoryNamesHu[1]))
        categoryList.add(MapCategory(categoryNames[2], R.drawable.educational, categoryNamesHu[2]))
        categoryList.add(MapCategory(categoryNames[3], R.drawable.institut, categoryNamesHu[3]))
        categoryList.add(MapCategory(categoryNames[4], R.drawable.community, categoryNamesHu[4]))
        categoryList.add(MapCategory(categoryNames[5], R.drawable.food, categoryNamesHu[5]))
        categoryList.add(MapCategory(categoryNames[6], R.drawable.elderly, categoryNamesHu[6]))
        categoryList.add(MapCategory(categoryNames[7], R.drawable.habitation, categoryNamesHu[7]))
        categoryList.add(MapCategory(categoryNames[8], R.drawable.other, categoryNamesHu[8]))


        val rootView: View = inflater.inflate(R.layout.fragment_map, container, false)
        // The sheet starts in whatever state the layout gives it; configureBackdrop hides it once
        // the centres have loaded.
        bottomSheetBehavior = BottomSheetBehavior.from(rootView.findViewById<View>(R.id.map_panel_layout))

        header = rootView.findViewById(R.id.header)
        panelView = rootView.findViewById(R.id.panelView)

        //setup the search view

        points = rootView.findViewById(R.id.points)
        val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        points.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
        // Lets the expanded search field take all available width instead of the SearchView's
        // default cap.
        points.maxWidth = Integer.MAX_VALUE

        //search view text listener
        points.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false from either callback keeps the SearchView's own handling. Both
            // callbacks only refilter the adapter, and that does nothing before parseCenters has
            // created it.
            override fun onQueryTextSubmit(query: String): Boolean {
                centersFilterAdapter?.filter?.filter(query)
                return false
            }

            // Every change shows the results list and marks showFullList selected, so the toggle's
            // next tap hides the list.
            override fun onQueryTextChange(newText: String): Boolean {
                centersSearchList.visibility = View.VISIBLE
                showFullList.isSelected = true
                centersFilterAdapter?.filter?.filter(newText)

                return false
            }
        })

        mapPanelList = rootView.findViewById(R.id.mapPanelList)
        //Callback triggered when the User clicks on center listed in bottom sheet
        addOnItemClickListener(mapPanelList, object : OnItemClickListener {
            // The rows of mapPanelList are the other centres that share the shown centre's marker.
            // A tapped row is rebuilt as a cluster item from its stored positions and then shown,
            // which also rebuilds this list without that row.
            override fun onItemClicked(position: Int, view: View) {
                val adapter = mapPanelList.adapter as MapPanelAdapter
                val center = adapter.getCenter(position)
                // Every field used here must be non-null. parseCenters sets groupPosition,
                // centerPosition and groupCount; categoryId is set only if the title matched a
                // category.
                val item = MarkerClusterItem(
                    LatLng(center.latitude!!, center.longitude!!),
                    center.title!!,
                    center.categoryId!!,
                    center.groupPosition!!,
                    center.centerPosition!!,
                    center.groupCount!!,
                    true
                )
                bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                // Scrolls the sheet back to its top so the newly chosen centre's title is visible.
                panelView.fullScroll(View.FOCUS_UP)
                showCenterInfo(item)
            }
        })

        centerTitle = rootView.findViewById(R.id.centerTitle)
        centerCategory = rootView.findViewById(R.id.centerCategory)
        centerAddress = rootView.findViewById(R.id.centerAddr)
        centerDescription = rootView.findViewById(R.id.centerDescription)
        centerDistance = rootView.findViewById(R.id.centerDistance)
        centerMail = rootView.findViewById(R.id.centerMail)
        centerPhone = rootView.findViewById(R.id.centerPhone)
        centerRabbi = rootView.findViewById(R.id.centerRabbi)
        centerWeb = rootView.findViewById(R.id.centerWeb)

        itemAddr = rootView.findViewById(R.id.itemAddr)
        itemRabbi = rootView.findViewById(R.id.itemRabbi)
        itemPhone = rootView.findViewById(R.id.itemPhone)
        itemMail = rootView.findViewById(R.id.itemMail)
        itemWeb = rootView.findViewById(R.id.itemWeb)

        imageAddr = rootView.findViewById(R.id.imageAddr)
        imagePhone = rootView.findViewById(R.id.imageCall)
        imageMail = rootView.findViewById(R.id.imageMail)
        imageWeb = rootView.findViewById(R.id.imageWeb)

        moreLayout = rootView.findViewById(R.id.moreLayout)

        centersSearchList = rootView.findViewById(R.id.centersSearchList)
        // Stays hidden until the user types or taps showFullList.
        centersSearchList.visibility = View.GONE
        showFullList = rootView.findViewById(R.id.showFullList)
        showFullList.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //open/close centers list to explore
                if (showFullList.isSelected) {
                    // Selected means the list is open, so this tap closes it and clears the flag.
                    centersSearchList.visibility = View.GONE
                    showFullList.isSelected = false
                } else {
                    // Runs the adapter filter with an empty query before showing the list, then
                    // marks the toggle selected.
                    centersFilterAdapter?.filter?.filter("")
                    centersSearchList.visibility = View.VISIBLE
                    showFullList.isSelected = true
                }
            }
        })

        selGroupTitle = rootView.findViewById(R.id.selGroupTitle)

        selGroupLogo = rootView.findViewById(R.id.selGroupLogo)
        other1 = rootView.findViewById(R.id.other1)
        other2 = rootView.findViewById(R.id.other2)
        other3 = rootView.findViewById(R.id.other3)

        selectRouteAppView = rootView.findViewById(R.id.selectRouteAppView)
        // The three route options act on currentCenter, which is the centre shown last; cancel
        // only hides the chooser.
        rootView.findViewById<TextView>(R.id.openGoogleMapsItem).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showAddressInGoogleMaps()
            }
        })
        rootView.findViewById<TextView>(R.id.openMapsMeItem).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openMapsMe()
            }
        })

        rootView.findViewById<TextView>(R.id.openWazeItem).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openWaze(currentCenter!!.latitude, currentCenter!!.longitude)
            }
        })

        rootView.findViewById<TextView>(R.id.cancelRoute).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectRouteAppView.visibility = View.GONE
            }
        })

        categoryLayout = rootView.findViewById(R.id.categoryLayout)

        selectedGroup = rootView.findViewById(R.id.selectedGroup)
        // Tapping the collapsed single-category widget brings back the nine-icon bar and all
        // markers.
        selectedGroup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showAllGroups()
            }
        })


        fusedLocationClient = context?.let { LocationServices.getFusedLocationProviderClient(it) }!!

        // Runs after categoryLayout is bound. Its icons can be tapped before the map has loaded;
        // showClusters then returns early, but the widget still switches.
        initGroupsWidget()   //show and init the filter icons on the map

        //open the menu
        rootView.findViewById<ImageView>(R.id.menuButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                showMenu()
            }
        })

        //move camera to show my current location
        rootView.findViewById<ImageView>(R.id.shareButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                moveToMyLocation()
            }
        })

        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        // The map arrives asynchronously in onMapReady, and all map setup starts there.
        mapFragment.getMapAsync(this)
        googleApiClient = GoogleApiClient.Builder(requireActivity().applicationContext)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()

        enterAnimation()

        return rootView
    }

    // needed from interface
    override fun onConnectionSuspended(i: Int) {
    }

    // needed from interface
    override fun onConnected(bundle: Bundle?) {
    }

    // needed from interface
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }


    /**
     * Gets the last known location and then initializes the centers
     */
    private fun getLocationForParsing() {
        // lastLocation gives the cached fix, which may be null. Either way a location is set
        // before initCenters runs, because parseCenters measures every distance from
        // myCurrentLocation.
        fusedLocationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location?> {
            override fun onSuccess(location: Location?) {
                if (location != null) {
                    myCurrentLocation = location //save the current location
                } else {
                    // Fallback coordinates come from the "initialisation" preferences, with
                    // built-in defaults when the keys are missing.
                    val latitude = activity?.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
                        ?.getFloat("latitude", 47.93936f)

                    val longitude =
                        activity?.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
                            ?.getFloat("longitude", 33.438953f)

                    //if the current location can't be retrieved, then I set up default coordinates
                    myCurrentLocation = Location("")
                    myCurrentLocation!!.latitude = latitude!!.toDouble()
                    myCurrentLocation!!.longitude = longitude!!.toDouble()
                }

                // If the task fails, only the stack trace is printed and this call is never
                // reached, so no centres are parsed or drawn.
                initCenters() //initialize centers
            }
        }).addOnFailureListener(OnFailureListener { e -> e.printStackTrace() }) //get error if location is not found
    }

    /**
     * parseCenters must run first. It assigns the positions, categoryId and groupCount that
     * loadingGoogleMap and addClusterItems read with !!.
     */
    private fun initCenters() {
        parseCenters()
        loadingGoogleMap()
    }

    /**
     * initialize the group widget
     */
    private fun initGroupsWidget() {
        val imageViews = arrayOfNulls<ImageView>(9)
        val linearLayouts = arrayOfNulls<LinearLayout>(9)
        // Makes one weighted cell per category, so the nine icons share categoryLayout's width
        // evenly. Each icon is 38 dp square with 2 dp padding; at density 2.0 that is 76 px and 4
        // px.
        for (i in 0..8) {
            imageViews[i] = ImageView(activity)
            linearLayouts[i] = LinearLayout(activity)
            val scale = context?.resources?.displayMetrics!!.density
            val i_width = (38 * scale).toInt()
            val i_height = (38 * scale).toInt()
            val i_weight = 1f
            val params_m = LinearLayout.LayoutParams(i_width, i_height, i_weight)

            categoryList[i].img?.let { imageViews[i]!!.setImageResource(it) }
            linearLayouts[i]!!.layoutParams = params_m
            imageViews[i]!!.background = resources.getDrawable(R.drawable.center_icon_bg)
            val i_height_param = (38 * scale).toInt()
            val i_width_param = (38 * scale).toInt()
            val params = LinearLayout.LayoutParams(i_height_param, i_width_param)
            imageViews[i]!!.setPadding(
                (2 * scale).toInt(),
                (2 * scale).toInt(),
                (2 * scale).toInt(),
                (2 * scale).toInt()
            )
            imageViews[i]!!.layoutParams = params
            linearLayouts[i]!!.addView(imageViews[i])
            categoryLayout.addView(linearLayouts[i])
            // Each loop pass has its own val i, so every listener captures its own category index.
            // showClusters redraws the markers, and showGroupWidget swaps the bar for the
            // single-category widget.
            imageViews[i]!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showClusters(i)
                    showGroupWidget(i)
                }
            })
        }
        val layoutParams = categoryLayout.layoutParams
        categoryLayout.layoutParams = layoutParams
    }

    /**
     * Prepare the centers: positions, distances, category titles and the search list adapter
     */
    private fun parseCenters() {
        val allCenters: ArrayList<CommunityCenter> = ArrayList()
        centers = GlobalObjects.centers
        val catArr = resources.getStringArray(R.array.map_caregory)
        for (i in centers.indices) {
            // Groups are numbered by list position and centres by their index within a group. A
            // centre can later be found again as
            // centers[groupPosition].communityCenters[centerPosition].
            centers[i].position = i
            for (j in 0 until centers[i].communityCenters!!.size) {
                centers[i].communityCenters!![j].centerPosition = j
                centers[i].communityCenters!![j].groupPosition = i
                // Distance is measured from the group's coordinates, not from the centre's own, so
                // every centre in a group shows the same distance.
                val locationA = Location("")
                locationA.latitude = centers[i].latitude!!
                locationA.longitude = centers[i].longitude!!
                // distanceTo returns metres as a Float, and dividing by 1000 gives km. The %.2f
                // format uses the default locale, so 1500 m becomes "1.50 km", or "1,50 km" where
                // a comma is the decimal separator.
                val distance = locationA.distanceTo(myCurrentLocation!!) / 1000
                centers[i].communityCenters!![j].distance = String.format("%.2f km", distance)
                // Holds the group's size, for example 3 on each of three centres that share one
                // marker.
                centers[i].communityCenters!![j].groupCount = centers[i].communityCenters!!.size

                val categoryName = centers[i].communityCenters!![j].categoryTitle

                // The localized category title is chosen by exact match on these fixed strings,
                // not on map_caregory. A title that matches none of them leaves categoryTitleHu
                // unchanged.
                if (categoryName == "SYNAGOGUES") {
                    centers[i].communityCenters!![j].categoryTitleHu = "ZSINAG\u00d3G\u00c1K"
                } else if (categoryName == "CEMETRIES") {
                    centers[i].communityCenters!![j].categoryTitleHu = "TEMET\u0150K"
                } else if (categoryName == "EDICATIONAL CENTRES") {
                    centers[i].communityCenters!![j].categoryTitleHu = "OKTAT\u00c1SI K\u00d6ZPONTOK"
                } else if (categoryName == "IZRAELI INSTITUTIONS") {
                    centers[i].communityCenters!![j].categoryTitleHu = "IZRAELI INT\u00c9ZM\u00c9NYEK"
                } else if (categoryName == "COMMUNITY CENTRES") {
                    centers[i].communityCenters!![j].categoryTitleHu = "K\u00d6Z\u00d6SS\u00c9GI K\u00d6ZPONTOK"
                } else if (categoryName == "KOSHER FOOD") {
                    centers[i].communityCenters!![j].categoryTitleHu = "K\u00d3SER \u00c9TEL"
                } else if (categoryName == "ELDERLY CARE") {
                    centers[i].communityCenters!![j].categoryTitleHu = "ID\u0150SGONDOZ\u00c1S"
                } else if (categoryName == "HABITATION") {
                    centers[i].communityCenters!![j].categoryTitleHu = "LAK\u00d3HELY"
                } else if (categoryName == "OTHERS") {
                    centers[i].communityCenters!![j].categoryTitleHu = "M\u00c1S"
                }

                // categoryId becomes the index of the first map_caregory entry exactly equal to
                // categoryTitle, compared case-sensitively. A title matching no entry leaves
                // categoryId unchanged, and the click paths read it with !!.
                for (k in 0..8) {
                    if ((centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[k]) == 0)) {
                        centers[i].communityCenters!![j].categoryId = k
                        break
                    }
                }
                // allCenters is the flat list behind the search adapter, ordered by group and then
                // by centre.
                allCenters.add(centers[i].communityCenters!![j])
            }
        }

        // The adapter gets this fragment as its click listener, so a tapped result arrives in
        // onItemClicked.
        centersFilterAdapter = CentersFilterAdapter(requireActivity().applicationContext, allCenters, this)
        val layoutManager = LinearLayoutManager(requireActivity().applicationContext)
        centersSearchList.layoutManager = layoutManager
        centersSearchList.adapter = centersFilterAdapter
    }

    //callback to handle the click on the center from list
    override fun onItemClicked(center: CommunityCenter) {
        // Search results are flattened centres. Building a cluster item from their stored
        // positions lets showCenterInfo find the same centre that the marker path would.
        val item = MarkerClusterItem(
            LatLng(center.latitude!!, center.longitude!!),
            center.title!!,
            center.categoryId!!,
            center.groupPosition!!,
            center.centerPosition!!,
            center.groupCount!!,
            true
        )
        // Zooms to level 14 on the centre over 300 ms while the sheet expands.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(item.position, 14.0f), 300, null)
        hideKeyboard()
        centersSearchList.visibility = View.GONE
        bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        // Cleared together with hiding the list, so the toggle's next tap opens the full list
        // again.
        showFullList.isSelected = false
        showCenterInfo(item)
    }

    private fun hideKeyboard() {
        // Uses the window token of the fragment view's root; if there is no view yet, nothing
        // happens.
        val rootView = view?.rootView
        rootView?.let {
            val inputMethodManager =
                activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(
                it.windowToken,
                0
            )
        }
    }

    /**
     * Reset group widget to default
     */
    private fun showAllGroups() {
        // Undoes showGroupWidget: the single-category widget hides and the nine-icon bar returns.
        selectedGroup.visibility = View.GONE
        categoryLayout.visibility = View.VISIBLE
        showAllClusters()
    }

    /**
     * add all clusters to the map
     */
    private fun showAllClusters() {
        // Without the location permission there is no cluster manager, and nothing to show.
        if (!::clusterManager.isInitialized) return
        // Clearing first stops markers left from a single-category view from being added a second
        // time.
        clusterManager.clearItems()
        addClusterItems(synagog, 0)
        addClusterItems(cemetry, 1)
        addClusterItems(education, 2)
        addClusterItems(institut, 3)
        addClusterItems(commun, 4)
        addClusterItems(food, 5)
        addClusterItems(eldery, 6)
        addClusterItems(habit, 7)
        addClusterItems(other, 8)

        clusterManager.cluster() // required to trigger rendering of markers and clusters
        centerClusterOnMap()
    }

    /**
     * Select one of icon and show the widget
     */
    private fun showGroupWidget(groupId: Int) {
        // The bar and the widget are never shown together. This hides the nine icons and shows the
        // chosen category with three others beside it.
        selectedGroup.visibility = View.VISIBLE
        categoryLayout.visibility = View.GONE

        // Analytics receives the categoryList name taken from map_caregory, whichever locale the
        // title below uses.
        val eventName = categoryList[groupId].name
        eventName?.let { logToFirebaseSelectedMapFilter(it) }

        val locale: String? = context?.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
            ?.getString("locale", "hu")

        // Any stored locale other than "en" (case-insensitive) shows the localized names, as does
        // nothing stored.
        if (locale!!.compareTo("en", ignoreCase = true) == 0) {
            selGroupTitle.text = categoryList[groupId].name
        } else {
            selGroupTitle.text = categoryList[groupId].nameHu
        }


        categoryList[groupId].img?.let { selGroupLogo.setImageResource(it) }
        // Picks three other category icons for display. These are the next three after the chosen
        // one, or categories 1 to 3 when groupId is 6 or more. For example, groupId 2 shows 3, 4,
        // 5; groupId 5 shows 6, 7, 8; groupId 7 shows 1, 2, 3. Index 0 can appear only as the
        // selected logo.
        val otherIndex = if (groupId < 6) groupId + 1 else 1
        categoryList[otherIndex].img?.let { other1.setImageResource(it) }
        categoryList[otherIndex + 1].img?.let { other2.setImageResource(it) }
        categoryList[otherIndex + 2].img?.let { other3.setImageResource(it) }

        val scale = context?.resources?.displayMetrics!!.density
        val i_height_param = (38 * scale).toInt()
        val i_width_param = (38 * scale).toInt()
        val params: RelativeLayout.LayoutParams =
            RelativeLayout.LayoutParams(i_width_param, i_height_param)
        val params1: RelativeLayout.LayoutParams =
            RelativeLayout.LayoutParams(i_width_param, i_height_param)
        val params2: RelativeLayout.LayoutParams =
            RelativeLayout.LayoutParams(i_width_param, i_height_param)
        val params3: RelativeLayout.LayoutParams =
            RelativeLayout.LayoutParams(i_width_param, i_height_param)

        // other3 sits at the parent's right edge, other2 to its left and other1 to the left of
        // other2. The -22 dp left margins on other2 and other3 pull each left neighbour over them,
        // so the three icons overlap; at density 2.0 the icons are 76 px and overlap by 44 px.
        params1.addRule(RelativeLayout.LEFT_OF, R.id.other2)
        params2.addRule(RelativeLayout.LEFT_OF, R.id.other3)
        params2.setMargins((-22 * scale).toInt(), 0, 0, 0)
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params3.setMargins((-22 * scale).toInt(), 0, 0, 0)
        selGroupLogo.setPadding(
            (2 * scale).toInt(),
            (2 * scale).toInt(),
            (2 * scale).toInt(),
            (2 * scale).toInt()
        )
        selGroupLogo.layoutParams = params
        other1.setPadding(
            (2 * scale).toInt(),
            (2 * scale).toInt(),
            (2 * scale).toInt(),
            (2 * scale).toInt()
        )
        other2.setPadding(
            (2 * scale).toInt(),
            (2 * scale).toInt(),
            (2 * scale).toInt(),
            (2 * scale).toInt()
        )
        other3.setPadding(
            (2 * scale).toInt(),
            (2 * scale).toInt(),
            (2 * scale).toInt(),
            (2 * scale).toInt()
        )
        other1.layoutParams = params1
        other2.layoutParams = params2
        other3.layoutParams = params3

    }

    /**
     * Show clusters
     */
    private fun showClusters(category: Int) {
        if (!::clusterManager.isInitialized) return
        //we remove all currently showing markers and cluster items
        clusterManager.clearItems()
        //then we add all markers for all institutions within category selected
        when (category) {
            // The category index selects the bucket and is also passed on as the item's category,
            // with the same indices as in showAllClusters.
            0 -> addClusterItems(synagog, 0)
            1 -> addClusterItems(cemetry, 1)
            2 -> addClusterItems(education, 2)
            3 -> addClusterItems(institut, 3)
            4 -> addClusterItems(commun, 4)
            5 -> addClusterItems(food, 5)
            6 -> addClusterItems(eldery, 6)
            7 -> addClusterItems(habit, 7)
            8 -> addClusterItems(other, 8)
        }
        clusterManager.cluster() // required to trigger rendering of markers and clusters
        centerClusterOnMap()
    }

    /**
     * Center all visible items on map
     */
    private fun centerClusterOnMap() {
        // A category without centres leaves the camera where it is: bounds need a point.
        if (clusterManager.algorithm.items.isEmpty()) return
        // The bounds include every item now held by the algorithm, meaning the markers just added,
        // not only the ones on screen.
        val builder = LatLngBounds.Builder()
        for (item in clusterManager.algorithm.items) {
            builder.include(item.position)
        }
        // Get the LatLngBounds
        val bounds = builder.build()
        // Move camera to the bounds
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, 80)
        // newLatLngBounds with only a padding (80 px here) throws if the map view has not been
        // laid out yet. The exception is logged and the camera stays where it was.
        try {
            mMap.moveCamera(cu)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Can run twice: first from getMapAsync, and again from onRequestPermissionsResult after a
     * grant, when the permission check passes and setup continues.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // From API 23 the my-location layer needs a runtime grant, requested through
        // checkPermissions. Below that, install-time permissions let it be enabled at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions(REQUEST_LOCATION)
        } else {
            mMap.isMyLocationEnabled = true
        }

        mMap.uiSettings.isMapToolbarEnabled = false //remove navigation and open maps buttons
        mMap.uiSettings.isZoomControlsEnabled = false //disable zoom buttons
        mMap.uiSettings.isMyLocationButtonEnabled = false // disable 'my location' button
        // If the style resource is missing, the default map style stays.
        try {
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.style_json))
        } catch (ex: Resources.NotFoundException) {
        }
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The cluster manager and all center data are set up only when fine or coarse location is
        // already granted. Otherwise the method returns above, and onRequestPermissionsResult sets
        // them up once the user grants it.
        clusterManager = ClusterManager(activity, googleMap)
        // Centres are loaded only after the cluster manager exists, because loadingGoogleMap and
        // addClusterItems use it.
        getLocationForParsing()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is interrupted, counts as a denial through
        // firstOrNull.
        if (requestCode == REQUEST_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            onMapReady(mMap)
        }
    }

    /**
     * Only moves the camera, to zoom 14. The updated myCurrentLocation does not change the
     * distance texts, which parseCenters computed once.
     */
    private fun moveToMyLocation() {
        fusedLocationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location?> {
            override fun onSuccess(location: Location?) {
                Log.i("", "User interaction was cancelled.")
                // With no last known fix, the camera stays where it is.
                if (location == null) {
                    return
                }
                myCurrentLocation = location
                val cameraUpdate =
                    CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 14.0f)
                mMap.moveCamera(cameraUpdate)
            }
        })
    }

    /**
     * Setup google maps
     */
    private fun loadingGoogleMap() {
        // Sorts each centre into a bucket by exact title match against map_caregory, in the same
        // order parseCenters uses for categoryId. A title that matches none goes into no list and
        // so never gets a marker.
        val catArr = resources.getStringArray(R.array.map_caregory)
        for (i in 0 until centers.size) {
            for (j in 0 until centers[i].communityCenters!!.size) {
                if (centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[0]) == 0) {
                    synagog.add(centers[i].communityCenters!![j])
                } else if ((centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[1]) == 0)) {
                    cemetry.add(centers[i].communityCenters!![j])
                } else if ((centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[2]) == 0)) {
                    education.add(centers[i].communityCenters!![j])
                } else if ((centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[3]) == 0)) {
                    institut.add(centers[i].communityCenters!![j])
                } else if ((centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[4]) == 0)) {
                    commun.add(centers[i].communityCenters!![j])
                } else if ((centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[5]) == 0)) {
                    food.add(centers[i].communityCenters!![j])
                } else if ((centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[6]) == 0)) {
                    eldery.add(centers[i].communityCenters!![j])
                } else if ((centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[7]) == 0)) {
                    habit.add(centers[i].communityCenters!![j])
                } else if ((centers[i].communityCenters!![j].categoryTitle!!.compareTo(catArr[8]) == 0)) {
                    other.add(centers[i].communityCenters!![j])
                }
            }
        }
        // Listeners, the sheet and the renderer are set up before showAllClusters, so the first
        // markers are drawn by the custom renderer and already respond to taps.
        setClusterManagerClickListener()
        configureBackdrop()
        // The cluster manager reclusters when the camera settles, so zooming splits or merges
        // clusters.
        mMap.setOnCameraIdleListener(clusterManager)
        setRenderer()
        showAllClusters()
    }

    /**
     * For phone, mail, web and address, both the row and its icon trigger the same action.
     */
    private fun configureBackdrop() {
        itemPhone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callToCenter()
            }
        })
        imagePhone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callToCenter()
            }
        })

        itemMail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mailToCenter()
            }
        })

        imageMail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mailToCenter()
            }
        })

        itemWeb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openCenterWeb()
            }
        })

        imageWeb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openCenterWeb()
            }
        })

        itemAddr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showSelectRouteAppView()
            }
        })

        imageAddr.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showSelectRouteAppView()
            }
        })

        // The sheet starts hidden and opens only when a centre is chosen.
        bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN //set hidden bottom sheet

        //callback when one of the markers is clicked
        clusterManager.setOnClusterItemClickListener(object :
            ClusterManager.OnClusterItemClickListener<MarkerClusterItem> {
            override fun onClusterItemClick(clusterItem: MarkerClusterItem): Boolean {
                // A marker tap toggles the sheet: collapsed or hidden becomes expanded, and
                // expanded becomes collapsed. The details are refreshed in both cases.
                if (bottomSheetBehavior!!.state != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                }
                // Centres on the marker without zooming in, using the floored current zoom; for
                // example, 12.7 becomes 12.
                val zoom = mMap.cameraPosition.zoom
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        clusterItem.position,
                        Math.floor(zoom.toDouble()).toFloat()
                    ), 300, null
                )

                showCenterInfo(clusterItem)
                // Returning true marks the click as handled, so the map's default marker behaviour
                // does not run.
                return true
            }
        })
    }

    private fun showSelectRouteAppView() {
        selectRouteAppView.visibility = View.VISIBLE
        // Grows from 20% to full size around its own centre in 100 ms.
        val anim = ScaleAnimation(
            0.2f, 1.0f, 0.2f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 100L
        selectRouteAppView.startAnimation(anim)
    }

    /**
     * Asks one routing app, chosen by action and package, for a vehicle route to currentCenter's
     * coordinates. If that app is missing, a toast says so; the chooser closes either way.
     */
    fun openMapsMe() {
        val intent = Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE")
        intent.setPackage("com.mapswithme.maps.pro")

        // The cast to Serializable? selects the putExtra overload that accepts a nullable Double.
        intent.putExtra("lat_to", currentCenter!!.latitude as Serializable?)
        intent.putExtra("lon_to", currentCenter!!.longitude as Serializable?)
        intent.putExtra("router", "vehicle")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.noMapsMeAppFound, Toast.LENGTH_SHORT).show()
        }
        selectRouteAppView.visibility = View.GONE
    }

    fun openWaze(latitude: Double?, longitude: Double?) {
        // Coordinates are written into the URI as text, so 48.1 and 17.1 give ll=48.1,17.1;
        // navigate=yes asks the app to start navigating.
        val uri = "waze://?ll=$latitude,$longitude&navigate=yes"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setPackage("com.waze")

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.noWazeAppFound, Toast.LENGTH_SHORT).show()
        }
        selectRouteAppView.visibility = View.GONE


    }

    private fun showAddressInGoogleMaps() {
        // The navigation query uses the address text, not coordinates, and the intent is limited
        // to one package.
        val gmmIntentUri = Uri.parse("google.navigation:q=" + currentCenter!!.address)
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)
        selectRouteAppView.visibility = View.GONE

    }

    private fun openCenterWeb() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://" + currentCenter!!.web))
        startActivity(intent)
    }

    private fun mailToCenter() { // Construct the intent for the implicit intent
        // SENDTO with a mailto URI restricts the choice to apps that handle email addresses. If
        // none does, the exception is only logged.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + currentCenter!!.email))
        try {
            startActivity(intent) // Start the implicit intent
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun callToCenter() { // Construct the intent for the implicit intent
        // ACTION_DIAL only fills in the dialer, so no call permission is needed. It uses the first
        // stored number, the same one showCenterInfo displays.
        val callPhoneIntent =
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentCenter!!.phoneNumbers!![0]))
        startActivity(callPhoneIntent) // Start the implicit intent
    }

    private fun setClusterManagerClickListener() {
        // The map passes marker clicks to the cluster manager, which hands them to the cluster
        // listener or the item listener.
        mMap.setOnMarkerClickListener(clusterManager)
        clusterManager.setOnClusterClickListener(object :
            ClusterManager.OnClusterClickListener<MarkerClusterItem> {
            override fun onClusterClick(cluster: Cluster<MarkerClusterItem>): Boolean {
                // Zooms one level into the cluster and floors the result; for example, 12.7
                // becomes 13.
                val zoom = mMap.cameraPosition.zoom
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        cluster.position,
                        Math.floor((zoom + 1).toDouble()).toFloat()
                    ), 300, null
                )
                return true
            }
        })
    }

    /**
     * This function draw all data provided in Backdrop
     *
     * @param markerClusterItem item selected on the map
     */
    private fun showCenterInfo(markerClusterItem: MarkerClusterItem?) {
        // Finds the centre from the item's group and centre positions, not from the item's own
        // fields, so the item only needs correct indices into centers.
        val center = centers[markerClusterItem!!.groupPosition]
        val current = center.communityCenters?.get(markerClusterItem.centerPosition)
        // Stored for the contact actions wired in configureBackdrop and the route actions wired in
        // onCreateView.
        currentCenter = current
        // Same locale rule as in showGroupWidget: only "en" shows categoryTitle, and anything else
        // shows categoryTitleHu.
        val locale: String? = context?.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
            ?.getString("locale", "hu")
        if (locale!!.compareTo("en", ignoreCase = true) == 0) {
            centerCategory.text = current!!.categoryTitle
        } else {
            centerCategory.text = current!!.categoryTitleHu
        }
        centerTitle.text = current.title
        centerDescription.text = current.about
        centerDistance.text = current.distance
        // Each optional field hides its row, and for contacts its icon too, when the value is null
        // or empty. A present value rewrites the text, because the views still hold the previous
        // centre's values.
        if (current.rabbi.isNullOrEmpty()) {
            itemRabbi.visibility = View.GONE
        } else {
            centerRabbi.text = current.rabbi
            itemRabbi.visibility = View.VISIBLE
        }
        if (current.email.isNullOrEmpty()) {
            imageMail.visibility = View.GONE
            itemMail.visibility = View.GONE
        } else {
            centerMail.text = current.email
            imageMail.visibility = View.VISIBLE
            itemMail.visibility = View.VISIBLE
        }
        if (current.address.isNullOrEmpty()) {
            imageAddr.visibility = View.GONE
            itemAddr.visibility = View.GONE
        } else {
            centerAddress.text = current.address
            imageAddr.visibility = View.VISIBLE
            itemAddr.visibility = View.VISIBLE
        }
        if (current.web.isNullOrEmpty()) {
            imageWeb.visibility = View.GONE
            itemWeb.visibility = View.GONE
        } else {
            centerWeb.text = current.web
            imageWeb.visibility = View.VISIBLE
            itemWeb.visibility = View.VISIBLE
        }
        if (current.phoneNumbers.isNullOrEmpty()) {
            imagePhone.visibility = View.GONE
            itemPhone.visibility = View.GONE
        } else {
            centerPhone.text = current.phoneNumbers!![0]
            imagePhone.visibility = View.VISIBLE
            itemPhone.visibility = View.VISIBLE
        }
        // The other centres in this group share the same marker; when there is more than one
        // centre, the rest are listed below the details.
        val communityCenters = center.communityCenters!!
        //if more centers share the same marker, list the others to choose from
        if (communityCenters.size > 1) {
            moreLayout.visibility = View.VISIBLE
            val recyclerManager = LinearLayoutManager(activity)
            mapPanelList.layoutManager = recyclerManager

            // The selected centre is left out by centerPosition. For example, in a group of three
            // with position 1 selected, the list shows positions 0 and 2.
            val selCenterPosition = markerClusterItem.centerPosition
            val newList: ArrayList<CommunityCenter> = ArrayList()
            for (m in communityCenters) {
                if (m.centerPosition != selCenterPosition) {
                    newList.add(m)
                }
            }
            // A new adapter is made on every call; without a context the adapter becomes null and
            // the list shows nothing.
            mapPanelList.adapter = context?.let {
                MapPanelAdapter(
                    newList,
                    it
                )
            }

        } else {
            moreLayout.visibility = View.GONE
        }
    }

    /**
     * Add cluster items for the given centers
     *
     * @param categoryCenters centers of one category
     * @param cat category index
     */
    private fun addClusterItems(categoryCenters: ArrayList<CommunityCenter>, cat: Int) {
        // Each item's category comes from the cat argument, not from the centre's categoryId.
        // Positions and group count are read with !!, so parseCenters must have run.
        for (center in categoryCenters) {
            val item = MarkerClusterItem(
                LatLng(center.latitude!!, center.longitude!!),
                center.title!!,
                cat,
                center.groupPosition!!,
                center.centerPosition!!,
                center.groupCount!!,
                false
            )
            // This only adds items; callers call cluster() afterwards to draw them.
            clusterManager.addItem(item)
        }
    }

    /**
     * Set the renderer of the cluster or markers (this is specific of Cluster Manager)
     */
    private fun setRenderer() {
        // The renderer is built for the same map and cluster manager it draws, and it is set
        // before the first cluster() call in showAllClusters.
        context?.let {
            MarkerClusterRenderer(
                it,
                mMap,
                clusterManager
            )
        }.also { clusterManager.setRenderer(it) }
    }

    /**
     * Check permissions to show my location on the map
     */
    private fun checkPermissions(requestCode: Int) {
        // Asks only for fine location. The answer arrives in onRequestPermissionsResult, because
        // requestPermissions is called on the fragment.
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(permissions, requestCode)
        } else if (requestCode == REQUEST_LOCATION) {
            // Already granted, so the my-location layer is switched on right away.
            mMap.isMyLocationEnabled = true
        }
    }

    /**
     * Open menu
     */
    private fun showMenu() {
        //load menu fragment
        exitAnimation()
        // Plays the exit animation, clears the whole back stack and replaces the container with
        // MenuFragment using fade animations.
        val fragment: Fragment = MenuFragment()
        val fragmentManager = activity?.supportFragmentManager
        val transaction = fragmentManager?.beginTransaction()
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so pressing back on the menu
        // does not return to any earlier entry.
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        transaction?.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        transaction?.replace(R.id.fragment_container, fragment)
        transaction?.commit()
    }

    /**
     * Interface to detect item click in bottom sheet with list of groups
     */
    interface OnItemClickListener {
        /**
         * position is the adapter position of the tapped row.
         */
        fun onItemClicked(position: Int, view: View)
    }

    private fun addOnItemClickListener(
        rv: RecyclerView,
        onClickListener: OnItemClickListener
    ) {
        // Click handling is attached to each row as it attaches, not inside the adapter.
        rv.addOnChildAttachStateChangeListener(ChildAttachStateListener(rv, onClickListener))
    }

    /**
     * Handle item click
     */
    private class ChildAttachStateListener internal constructor(
        rv: RecyclerView, onClickListener: OnItemClickListener
    ) :
        RecyclerView.OnChildAttachStateChangeListener {
        var rv: RecyclerView
        var onClickListener: OnItemClickListener
        /**
         * Each attaching row gets a new click listener and each detaching row loses it, so
         * recycled views don't keep an earlier listener.
         */
        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnClickListener {
                // The position is looked up when the click happens. adapterPosition is
                // RecyclerView.NO_POSITION while an update is pending, and it is passed on
                // unchanged.
                val holder = rv.getChildViewHolder(view)
                onClickListener.onItemClicked(holder.adapterPosition, view)
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            view.setOnClickListener(null)
        }

        init {
            this.rv = rv
            this.onClickListener = onClickListener
        }
    }

    /**
     * Listener of back button. If back pressed, this fragment will close it self and open Menu
     */
    override fun onBackPressed() {
        // Back from the map leads to the menu, with the same back-stack clearing as the menu
        // button.
        showMenu()
    }

    /**
     * Logs a screen view on every resume. The cast requires the host activity to be MainActivity.
     */
    override fun onResume() {
        super.onResume()
        logToFirebaseViewModule()
        (requireActivity() as MainActivity).setLanguage()
    }

    /**
     * Log an view module event in firebase
     */
    private fun logToFirebaseViewModule() {
        // Logs two events: the standard screen_view with screen name "map", and a custom
        // view_module event named "map".
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "map")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        // log view module map
        val bundle2 = Bundle()
        bundle2.putString("name", "map")
        mFirebaseAnalytics.logEvent("view_module", bundle2)
    }

    /**
     * Records which category filter showGroupWidget received.
     */
    private fun logToFirebaseSelectedMapFilter(category: String) {
        val bundle2 = Bundle()
        bundle2.putString("category", category)
        mFirebaseAnalytics.logEvent("selected_map_filter", bundle2)
    }

    /**
     * Animation 'flying' on enter
     */
    private fun enterAnimation() {
        // The map view grows from 70% around its bottom centre while the header slides down from
        // one header height above; both take 200 ms.
        mapFragment.view?.startAnimation(
            ScaleAnimation(
                .7f, 1.0f, .7f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f
            ).apply { duration = 200 }
        )
        header.startAnimation(
            TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f
            ).apply { duration = 200L }
        )
    }

/**
 * Animation 'flying' on exit
 */
    private fun exitAnimation() {
        // The reverse of enterAnimation: the map shrinks toward its bottom centre and the header
        // slides up out of view.
        mapFragment.view?.startAnimation(
            ScaleAnimation(
                1.0f, .7f, 1.0f, .7f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f
            ).apply { duration = 200L }
        )
        header.startAnimation(
            TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f
            ).apply { duration = 200L }
        )
    }

    companion object {
        /**
         * Plain constructor; the fragment takes no arguments.
         */
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }

}
