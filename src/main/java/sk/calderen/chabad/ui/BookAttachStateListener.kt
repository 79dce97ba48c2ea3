/*
 * Reports clicks on attached RecyclerView rows to the listener as adapter position plus view. A
 * row has a click handler only while it is attached.
 */
package sk.calderen.chabad.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BookAttachStateListener(private val recyclerView: RecyclerView, private val listener: BookFragment.OnItemClickListener) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewDetachedFromWindow(view: View) {
        view.setOnClickListener(null)
    }

    override fun onChildViewAttachedToWindow(view: View) {
        view.setOnClickListener {
            // The holder is looked up at click time, so the position reflects any moves made after
            // attach.
            val holder = recyclerView.getChildViewHolder(view)
            listener.onItemClicked(holder.adapterPosition, view)
        }
    }
}
