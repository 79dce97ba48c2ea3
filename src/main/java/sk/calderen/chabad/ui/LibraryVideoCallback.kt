package sk.calderen.chabad.ui

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import unnamed.VideoQuery

class LibraryVideoCallback(val fragment: LibraryFragment) : ApolloCall.Callback<VideoQuery.Data>() {
    override fun onFailure(e: ApolloException) {
        // todo: indicate error
    }
    override fun onResponse(response: Response<VideoQuery.Data>) {
        // The whole list is re-sorted newest first by timestamp, which mixes earlier items with
        // the new ones; both happen on the UI thread, where the adapter reads the list.
        fragment.activity?.runOnUiThread {
            response.data()?.videos()?.let { fragment.videoList.addAll(it) }; if (fragment.videoList.size > 1) fragment.videoList.sortByDescending { it.timestamp() }
            fragment.adapterApollo.notifyDataSetChanged()
        }
    }
}
