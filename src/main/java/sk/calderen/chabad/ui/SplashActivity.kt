package sk.calderen.chabad.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import dagger.hilt.android.AndroidEntryPoint
import okhttp3.OkHttpClient
import sk.calderen.chabad.R
import sk.calderen.chabad.model.pojo.Center
import sk.calderen.chabad.model.pojo.CommunityCenter
import sk.calderen.chabad.utils.GlobalObjects
import unnamed.CommunityCentersInLocationQuery

/**
 * The app's start: shows the logo while the community centres around the stored location load
 * into GlobalObjects.centers, then opens MainActivity. A failed load still opens MainActivity, with
 * no centres.
 */
@AndroidEntryPoint
class SplashActivity : Hilt_SplashActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        loadCenters()
    }

    private fun setupApollo(): ApolloClient {
        val okHttpClient = OkHttpClient.Builder().build()
        return ApolloClient.builder()
            .serverUrl(System.getProperty("chabad.url.graphql.news", "https://graphql.example/graphql"))
            .okHttpClient(okHttpClient)
            .build()
    }

    private fun loadCenters() {
        // The location MenuFragment stored, or the defaults the other screens use when none is.
        val sharedPref = getSharedPreferences("initialisation", Context.MODE_PRIVATE)
        val latitude = sharedPref.getFloat("latitude", 47.93936f)
        val longitude = sharedPref.getFloat("longitude", 33.438953f)

        setupApollo().query(
            CommunityCentersInLocationQuery.builder()
                .x0(latitude.toDouble())
                .y0(longitude.toDouble())
                .build()
        ).enqueue(object : ApolloCall.Callback<CommunityCentersInLocationQuery.Data>() {
            override fun onFailure(e: ApolloException) {
                e.printStackTrace()
                runOnUiThread { startMain(null) }
            }

            override fun onResponse(response: Response<CommunityCentersInLocationQuery.Data>) {
                val centers = response.data()?.locations()?.filterNotNull()?.map { toCenter(it) }
                // The callback is not on the UI thread; the centres are handed over on it.
                runOnUiThread { startMain(centers) }
            }
        })
    }

    /**
     * One Center per location. Each of its centres carries the location's coordinates and address,
     * and its category title in categoryTitle, which MapFragment matches with map_caregory.
     */
    private fun toCenter(location: CommunityCentersInLocationQuery.Location): Center {
        val communityCenters = ArrayList<CommunityCenter>()
        for (center in location.communityCenters().filterNotNull()) {
            communityCenters.add(
                CommunityCenter(
                    title = center.title(),
                    latitude = location.latitude(),
                    longitude = location.longitude(),
                    address = location.address(),
                    about = center.about(),
                    rabbi = center.rabbi(),
                    email = center.email(),
                    web = center.web(),
                    phoneNumbers = center.phoneNumbers(),
                    categoryTitle = center.category()
                )
            )
        }
        return Center(location.latitude(), location.longitude(), location.address(), communityCenters)
    }

    /**
     * Skipped when the splash was closed before the answer came.
     */
    private fun startMain(centers: List<Center>?) {
        if (isFinishing || isDestroyed) return
        GlobalObjects.centers.clear()
        centers?.let { GlobalObjects.centers.addAll(it) }
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
