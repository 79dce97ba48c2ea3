package sk.calderen.chabad.ui

import android.view.View
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import unnamed.LibCatListQuery

class LibraryCategoryCallback(val fragment: LibraryFragment) : ApolloCall.Callback<LibCatListQuery.Data>() {
    override fun onFailure(e: ApolloException) {
        e.localizedMessage
        fragment.activity?.runOnUiThread {
            fragment.progressBar.visibility = View.GONE
        }
    }
    override fun onResponse(response: Response<LibCatListQuery.Data>) {
        // The list is cleared and refilled before the adapter is notified on the UI thread. Null
        // data leaves the list empty.
        fragment.categoryBooksList.clear()
        response.data()?.library()?.let { fragment.categoryBooksList.addAll(it) }
        fragment.activity?.runOnUiThread {
            fragment.adapterLibraryBooksCategory.notifyDataSetChanged()
            fragment.progressBar.visibility = View.GONE
        }
    }
}
