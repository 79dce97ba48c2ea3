/*
 * Shows the home menu: it builds a grid of buttons that each open a section fragment, scales the
 * title and grid in when the view is created and out on pause. On every resume it re-applies the
 * activity language and, when fine location is granted and a network exists, stores the last known
 * coordinates and locality in the "initialisation" preferences. The news button badge shows the
 * size of the shared list GlobalObjects.newsListApollo; while that list is empty, a GraphQL query
 * fills it. onCreateView must find the views and wire the buttons before initNews, because
 * initNews and the query callbacks use newsButton.
 */
package sk.calderen.chabad.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.GridLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import dagger.hilt.android.AndroidEntryPoint
import java.io.IOException
import java.util.Locale
import okhttp3.OkHttpClient
import sk.calderen.chabad.R
import sk.calderen.chabad.ui.customview.HomeMenuButton
import sk.calderen.chabad.utils.GlobalObjects
import unnamed.MyNewsQuery

@AndroidEntryPoint
class MenuFragment : Fragment() {

    companion object {
        fun newInstance() = MenuFragment()
    }

    lateinit var grid: GridLayout
    lateinit var text: TextView
    /**
     * Set in initMenuButtons; initNews and both query callbacks change its spinner and badge.
     */
    lateinit var newsButton: HomeMenuButton
    /**
     * Created in onCreate, so it already exists when onResume calls getLastLocation.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Assigned in initNews; calling the public loadNews before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var client : ApolloClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs after the fragment is attached, so the context is present here.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val window = activity?.window
        // Clearing the translucent flag and drawing system bar backgrounds makes statusBarColor
        // take effect; visibility 0 clears every system UI flag.
        window?.also {
            it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.statusBarColor = context?.let { ctx -> ContextCompat.getColor(ctx, R.color.colorPrimaryDark) }!!
            it.decorView.systemUiVisibility = 0
        }
        val v: View? = inflater.inflate(R.layout.fragment_menu, container, false)
        text = v!!.findViewById(R.id.chabad)
        grid = v.findViewById(R.id.grid)

        // The views must be found first, because the animations target text and grid.
        enterAnimation()
        initMenuButtons(v)
        initNews()

        return v
    }

    private fun initMenuButtons(v:View){
        newsButton = v.findViewById(R.id.newsButton)
        val calendarButton: HomeMenuButton = v.findViewById(R.id.calendarButton)
        val mapButton: HomeMenuButton = v.findViewById(R.id.mapButton)
        val bookButton: HomeMenuButton = v.findViewById(R.id.bookButton)
        val libraryButton: HomeMenuButton = v.findViewById(R.id.libraryButton)
        val settingsButton: HomeMenuButton = v.findViewById(R.id.settingsButton)

        newsButton.setOnClickListener { showNews()}
        calendarButton.setOnClickListener { showCalendar() }
        mapButton.setOnClickListener { showMap() }
        bookButton.setOnClickListener { showBook() }
        libraryButton.setOnClickListener { showLibrary() }
        settingsButton.setOnClickListener { showSettings() }
    }

    private fun setupApollo(): ApolloClient {
        val okHttpClient = OkHttpClient.Builder().build()
        // The server URL comes from a system property and falls back to a fixed default; each call
        // builds a new OkHttp client.
        return ApolloClient.builder()
            .serverUrl(System.getProperty("chabad.url.graphql.menu", "https://news-api.example/graphql"))
            .okHttpClient(okHttpClient)
            .build()
    }

    override fun onPause() {
        super.onPause()
        exitAnimation()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).setLanguage()
        if (checkPermissions() && isNetworkConnected()) {
            getLastLocation()
        }
    }

    private fun isNetworkConnected(): Boolean {
        // Returns true when the system reports a default network, whatever its state.
        val cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm!!.activeNetworkInfo != null
    }

    /**
     * Only fine location is checked, so a grant of coarse location alone returns false.
     */
    private fun checkPermissions(): Boolean {
        val perm = ActivityCompat.checkSelfPermission(
            context!!,
            Manifest.permission.ACCESS_FINE_LOCATION)
        return (perm == PackageManager.PERMISSION_GRANTED)
    }

    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        // Reads the cached fix instead of requesting a new one; only the success result is
        // handled.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                Log.i("", "User interaction was cancelled.")
                // No cached fix gives null, and then nothing is stored. The geocoder may go to the
                // network, so it runs off the main thread.
                if (location != null) {
                    // The activity is taken on the main thread, so the background thread never
                    // queries the fragment.
                    val activity = requireActivity()
                    Thread { getCity(activity, location.latitude, location.longitude) }.start()
                }
            }
    }

    private fun getCity(activity: Activity, latitude:Double, longitude: Double){
        val sharedPref: SharedPreferences = activity.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        // Doubles are stored as floats, so about seven significant digits survive: 48.148598 keeps
        // its digits, but more precise values are rounded.
        editor.putFloat("latitude", latitude.toFloat())
        editor.putFloat("longitude", longitude.toFloat())
        val geoCoder = Geocoder(activity, Locale.getDefault())
        // Without the geocoder service only the coordinates are stored.
        val addresses: MutableList<Address>? = try {
            // At most one address is requested; an empty list behaves like a failure through
            // firstOrNull.
            geoCoder.getFromLocation(latitude, longitude, 1)
        } catch (e: IOException) {
            null
        }
        val address = addresses?.firstOrNull()?.getAddressLine(0)
        val city: String? = addresses?.firstOrNull()?.locality
        // A null locality removes the key from the preferences instead of storing an empty name.
        editor.putString("locationName", city)
        // commit writes synchronously, which is acceptable because this runs off the main thread.
        editor.commit()
        address?.let { Log.i("", it) }
    }

    private fun enterAnimation() {
        // The title grows from 70% to full size around its horizontal centre and bottom edge over
        // 200 ms.
        val textAnim: Animation = ScaleAnimation(
            0.7f, 1f, 0.7f, 1f,
            ScaleAnimation.RELATIVE_TO_SELF,
            0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1f
        )
        textAnim.duration = 200
        text.startAnimation(textAnim)
        // A pivot type of -1 is not a named type, so the pivot value is used as an absolute offset
        val gridAnim: Animation = ScaleAnimation(
            2.0f, 1.0f, 2.0f, 1.0f,
            ScaleAnimation.RELATIVE_TO_SELF,
            0.5f, -1, 1f
        )
        gridAnim.duration = 200
        grid.startAnimation(gridAnim)
    }

    /**
     * Mirrors enterAnimation; since fillAfter is not set, the views snap back to normal size after
     * the 200 ms.
     */
    private fun exitAnimation() {
        val textAnim: Animation = ScaleAnimation(
            1f, 0.7f, 1f, 0.7f,
            ScaleAnimation.RELATIVE_TO_SELF,
            0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1f
        )
        textAnim.duration = 200
        text.startAnimation(textAnim)
        val gridAnim: Animation = ScaleAnimation(
            1.0f, 2.0f, 1.0f, 2.0f,
            ScaleAnimation.RELATIVE_TO_SELF,
            0.5f, -1, 1f
        )
        gridAnim.duration = 200
        grid.startAnimation(gridAnim)
    }

    /**
     * Replaces the container with a fade and adds a back-stack entry, so Back pops to this menu
     * and rebuilds its view through onCreateView.
     */
    private fun startFragment(fragment: Fragment) {
        val fragmentManager: FragmentManager? = activity?.supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager!!.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        fragmentTransaction.replace(R.id.fragment_container, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }


    private fun showSettings() {
        startFragment(SettingsFragment())
    }

    private fun showLibrary() {
        startFragment(LibraryFragment())
    }

    /**
     * Tries the store app through the market scheme first and falls back to the web page when no
     * activity handles it.
     */
    private fun showRateUs() {
        val appName = activity?.packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appName")))
        }
    }

    private fun showBook() {
        startFragment(BookFragment())
    }

    private fun showMap() {
        startFragment(MapFragment())
    }

    private fun showCalendar() {
        startFragment(CalendarFragment())
    }

    private fun showNews() {
        startFragment(NewsFragment())
    }

    /**
     * With 5 items already in the shared list the badge shows 5 and no request is made; with 0 the
     * spinner appears and loadNews runs.
     */
    private fun initNews() {
        client = setupApollo()
        val newsItemCount = GlobalObjects.newsListApollo.size
        if (newsItemCount > 0) {
            newsButton.setBadgeValue(newsItemCount)
            newsButton.showBadge(true)
        } else {
            newsButton.showProgressBar(true)
            loadNews()
        }
    }

    fun loadNews(){
        val sharedPref: SharedPreferences = activity!!.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
        // The item count comes from preferences, defaulting to 10 when the key is absent.
        val recentNewsCount = sharedPref.getInt("newsCount", 10)
        client.query(
            MyNewsQuery.builder()
                .count(recentNewsCount)
                .tWidth(300)
                .tHeight(200)
                .build()
        )
            .enqueue(object : ApolloCall.Callback<MyNewsQuery.Data>() {
                // On failure only the spinner is hidden; the badge keeps its previous state.
                override fun onFailure(e: ApolloException) {
                    e.printStackTrace()
                    activity?.runOnUiThread { newsButton.showProgressBar(false) }
                }

                override fun onResponse(response: Response<MyNewsQuery.Data>) {
                    // Missing data leaves the list unchanged, yet the badge is still shown with
                    // the current size, possibly 0.
                    val newsItems = response.data()?.news()
                    if (newsItems != null) {
                        GlobalObjects.newsListApollo.addAll(newsItems)
                    }
                    val newsItemCount = GlobalObjects.newsListApollo.size
                    // Sorting puts the highest id first; with one or zero items it is skipped.
                    if(newsItemCount > 1){
                        GlobalObjects.newsListApollo.sortByDescending { it.id() }
                    }
                    // Views are touched only on the UI thread; if the fragment is detached,
                    // activity is null and the update is dropped.
                    activity?.runOnUiThread {
                        newsButton.showProgressBar(false)
                        newsButton.setBadgeValue(GlobalObjects.newsListApollo.size)
                        newsButton.showBadge(true)
                    }
                }
            })
    }
}
