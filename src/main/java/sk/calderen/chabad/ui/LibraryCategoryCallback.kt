package sk.calderen.chabad.ui

import android.view.View
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import unnamed.LibCatListQuery

class LibraryCategoryCallback(val fragment: LibraryFragment) : ApolloCall.Callback<LibCatListQuery.Data>() {
    override fun onFailure(e: ApolloException) {
        fragment.activity?.runOnUiThread {
            fragment.progressBar.visibility = View.GONE
        }
    }
    override fun onResponse(response: Response<LibCatListQuery.Data>) {
        // The list is cleared and refilled on the UI thread, just before the adapter is notified.
        // Null data leaves the list empty.
        fragment.activity?.runOnUiThread {
            fragment.categoryBooksList.clear()
            response.data()?.library()?.let { fragment.categoryBooksList.addAll(it) }
            fragment.adapterLibraryBooksCategory.notifyDataSetChanged()
            fragment.progressBar.visibility = View.GONE
        }
    }
}
