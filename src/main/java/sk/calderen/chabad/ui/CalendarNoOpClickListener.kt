package sk.calderen.chabad.ui

import android.view.View

/**
 * Click listener whose onClick does nothing and just returns Unit.
 */
internal object CalendarNoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) = Unit
}
