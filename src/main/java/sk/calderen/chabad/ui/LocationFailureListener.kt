package sk.calderen.chabad.ui

import com.google.android.gms.tasks.OnFailureListener

/**
 * Location failures are swallowed: nothing is rethrown or shown.
 */
object LocationFailureListener : OnFailureListener {
    override fun onFailure(err: Exception) {
    }
}
