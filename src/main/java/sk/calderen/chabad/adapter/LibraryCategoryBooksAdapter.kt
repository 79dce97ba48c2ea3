package sk.calderen.chabad.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import sk.calderen.chabad.R

import unnamed.LibCatListQuery

/**
 * One row per book, in list order.
 */
class LibraryCategoryBooksAdapter(val items: ArrayList<LibCatListQuery.Library>, val context: Context) :
    RecyclerView.Adapter<LibraryCategoryBooksAdapter.ViewHolder>() {
    // Define a view holder
    class ViewHolder(view: View, type: Int) : RecyclerView.ViewHolder(view) {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        val title: TextView? = view.findViewById<View>(R.id.text1) as TextView?
        val divider: View? = view.findViewById(R.id.divider)

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
    }

    /**
     * getItemViewType always returns TYPE_HEADER, so rows inflate chapters_item.
     */
    private var TYPE_HEADER = 0
    private val TYPE_ITEM = 1

    // Returns the total count of items in the list
    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_HEADER
    }

    /**
     * position must be in 0 until itemCount.
     */
    fun getBookId(position: Int): Int {
        return items[position].id()
    }

    // Usually involves inflating a layout from XML and returning the holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowView: View
        rowView = if (viewType == TYPE_HEADER) {
            inflater.inflate(R.layout.chapters_item, parent, false)
        } else {
            inflater.inflate(R.layout.book_item_subcategory, parent, false)
        }
        // Return a new holder instance
        return ViewHolder(rowView, viewType)
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The FROM_HTML_MODE_COMPACT overload needs API 24 (N). The parsed title is set directly
        // as text here, so its HTML styling is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.title?.text = Html.fromHtml(items[position].title(), Html.FROM_HTML_MODE_COMPACT)
        } else {
            holder.title?.text = Html.fromHtml(items[position].title())
        }
        // The last row hides its divider. Other rows set it visible explicitly because holders are
        // recycled. The layout must contain R.id.divider.
        if (position == items.size - 1) {
            holder.divider!!.visibility = View.GONE
        } else {
            holder.divider!!.visibility = View.VISIBLE
        }
    }
}
