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

import unnamed.LibBookQuery

/**
 * One row per chapter, in list order.
 */
class LibraryBookChaptersAdapter(val items: ArrayList<LibBookQuery.Chapter>, val context: Context) :
    RecyclerView.Adapter<LibraryBookChaptersAdapter.ViewHolder>() {
    // Define a view holder
    class ViewHolder(view: View, type: Int) : RecyclerView.ViewHolder(view) {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        val title: TextView? = view.findViewById<View>(R.id.text1) as TextView?
        val divider: View? = view.findViewById(R.id.divider)

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
    }

    private var TYPE_HEADER = 0

    // Returns the total count of items in the list
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * position must be in 0 until itemCount.
     */
    fun getChapter(position: Int) : LibBookQuery.Chapter{
        return items[position]
    }

    // Usually involves inflating a layout from XML and returning the holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowView: View
        // getItemViewType always returns TYPE_HEADER, so rows inflate chapters_item.
        rowView = if (viewType == TYPE_HEADER) {
            inflater.inflate(R.layout.chapters_item, parent, false)
        } else {
            inflater.inflate(R.layout.book_item_subcategory, parent, false)
        }
        // Return a new holder instance
        return ViewHolder(rowView, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_HEADER
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The FROM_HTML_MODE_COMPACT overload needs API 24 (N). Older versions use the
        // one-argument form. The string template turns the parsed HTML into plain text, so styling
        // is dropped. For example, number 3 and title "<b>Intro</b>" give "3 Intro".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.title?.text = "${items[position].number().toString()} ${Html.fromHtml(
                items[position].title(),
                Html.FROM_HTML_MODE_COMPACT
            )}"
        } else {
            holder.title?.text = "${items[position].number().toString()} ${Html.fromHtml(items[position].title())}"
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
