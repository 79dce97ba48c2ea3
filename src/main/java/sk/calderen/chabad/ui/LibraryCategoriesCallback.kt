package sk.calderen.chabad.ui

import android.view.View
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import unnamed.LibraryCategoriesQuery

class LibraryCategoriesCallback(val fragment: LibraryFragment) : ApolloCall.Callback<LibraryCategoriesQuery.Data>() {
    override fun onFailure(e: ApolloException) {
        fragment.activity?.runOnUiThread {
            fragment.progressBar.visibility = View.GONE
        }
    }
    override fun onResponse(response: Response<LibraryCategoriesQuery.Data>) {
        // New categories are appended and existing entries are kept. Both this and fillCategories
        // run on the UI thread.
        fragment.activity?.runOnUiThread {
            response.data()?.libraryCategories()?.let { fragment.categoryList.addAll(it) }
            fragment.fillCategories()
        }
    }
}
