/*
 * Gives each RecyclerView child a click listener while it is attached, reporting the child's
 * adapter position and view to the OnItemClickListener; detaching clears the listener so a
 * recycled view keeps none from before.
 */
package sk.calderen.chabad.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemClickAttachListener(
    private val recyclerView: RecyclerView,
    private val onClickListener: MapFragment.OnItemClickListener
) : RecyclerView.OnChildAttachStateChangeListener {

    override fun onChildViewDetachedFromWindow(view: View) {
        view.setOnClickListener(null)
    }

    override fun onChildViewAttachedToWindow(view: View) {
        view.setOnClickListener {
            val viewHolder = recyclerView.getChildViewHolder(view)
            onClickListener.onItemClicked(viewHolder.adapterPosition, view)
        }
    }
}
