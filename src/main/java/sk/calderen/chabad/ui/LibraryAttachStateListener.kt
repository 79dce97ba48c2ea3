/*
 * Gives each attached RecyclerView row a click handler that reports its adapter position and view
 * to LibraryFragment's listener, and removes the handler on detach.
 */
package sk.calderen.chabad.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LibraryAttachStateListener(private val recyclerView: RecyclerView, private val listener: LibraryFragment.OnItemClickListener) : RecyclerView.OnChildAttachStateChangeListener{
    override fun onChildViewDetachedFromWindow(view: View) = view.setOnClickListener(null)
    /**
     * The position is read when the click happens, not when the row is attached.
     */
    override fun onChildViewAttachedToWindow(view: View) = view.setOnClickListener { val holder = recyclerView.getChildViewHolder(view); listener.onItemClicked(holder.adapterPosition, view) }
}
