package sk.calderen.chabad.ui

import android.view.View
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import unnamed.VideoQuery

class LibraryNextVideoCallback(val fragment: LibraryFragment) : ApolloCall.Callback<VideoQuery.Data>() {
    override fun onFailure(e: ApolloException) {
        // todo: indicate error
        // The spinner goes and the next scroll to the end asks for the same page again.
        fragment.activity?.runOnUiThread {
            fragment.page--
            fragment.progressBar.visibility = View.GONE
            fragment.isLoading = false
        }
    }
    override fun onResponse(response: Response<VideoQuery.Data>) {
        val newVideos = ArrayList<VideoQuery.Video>()
        // Only the new page is sorted newest first, then appended, so items already shown keep
        // their places.
        response.data()?.videos()?.let { newVideos.addAll(it) }; if (newVideos.size > 1) newVideos.sortByDescending { it.timestamp() }
        fragment.activity?.runOnUiThread {
            fragment.videoList.addAll(newVideos)
            fragment.adapterApollo.notifyDataSetChanged()
            fragment.progressBar.visibility = View.GONE
            // isLoading is reset here, after the new items are visible, or on failure.
            fragment.isLoading = false
        }
    }
}
