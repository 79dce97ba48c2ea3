/*
 * Handles the book query result. On success it swaps the books list for the book view and fills
 * it; on failure it only hides the progress bar.
 */
package sk.calderen.chabad.ui

import android.view.View
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import unnamed.LibBookQuery

class LibraryBookCallback(val fragment: LibraryFragment) : ApolloCall.Callback<LibBookQuery.Data>() {
    override fun onFailure(e: ApolloException) {
        // View changes are posted to the UI thread. If there is no activity, nothing happens.
        fragment.activity?.runOnUiThread {
            fragment.progressBar.visibility = View.GONE
        }
    }
    override fun onResponse(response: Response<LibBookQuery.Data>) {
        fragment.activity?.runOnUiThread {
            fragment.libraryBooksListView.visibility = View.GONE
            fragment.libraryBookView.visibility = View.VISIBLE
            // fillBook receives null when the response has no data.
            fragment.fillBook(response.data()?.library())
        }
    }
}
