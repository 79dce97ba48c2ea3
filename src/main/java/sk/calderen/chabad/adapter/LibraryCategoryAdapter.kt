package sk.calderen.chabad.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import sk.calderen.chabad.R

import unnamed.LibraryCategoriesQuery

/**
 * types and indexes are parallel lists of the same length. indexes[i] points into items for both
 * header and subitem rows, and type 0 marks a header.
 */
class LibraryCategoryAdapter(val items: ArrayList<LibraryCategoriesQuery.LibraryCategory>,
                             val types: ArrayList<Int>, val indexes: ArrayList<Int>, val context: Context) :
        RecyclerView.Adapter<LibraryCategoryAdapter.ViewHolder>() {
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
     * Type 0 picks the category layout. Any other value picks the subcategory layout.
     */
    private var TYPE_HEADER = 0
    private val TYPE_ITEM = 1

    // Returns the total count of items in the list
    override fun getItemCount(): Int {
        return types.size
    }

    /**
     * position is a row position, mapped to a category through indexes.
     */
    fun getCategoryId(position: Int) : Int {
        return items[indexes[position]].id()
    }

    fun getCategoryName(position: Int) : String {
        return items[indexes[position]].name()
    }

    // Usually involves inflating a layout from XML and returning the holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowView: View
        rowView = if (viewType == TYPE_HEADER) {
            inflater.inflate(R.layout.book_item_category, parent, false)
        } else {
            inflater.inflate(R.layout.book_item_subcategory, parent, false)
        }
        // Return a new holder instance
        return ViewHolder(rowView, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        return types[position]
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val index = indexes[position]
        holder.title?.text = items[index].name()
        // Check if current element is SUBITEM and not the last one
        if (types[position] != TYPE_HEADER && position < types.size - 1) {
            // Check if next element is HEADER
            if (types[position + 1] != TYPE_HEADER) {
                holder.divider!!.visibility = View.VISIBLE
            }
            // Next element is HEADER, hide divider because it doesn't make sense.
            else {
                holder.divider!!.visibility = View.GONE
            }
        } else if (types[position] != TYPE_HEADER) {
            // The last row has nothing below it to divide from.
            holder.divider!!.visibility = View.GONE
        }
    }
}
