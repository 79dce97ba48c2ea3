package sk.calderen.chabad.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import sk.calderen.chabad.R
import sk.calderen.chabad.model.pojo.DayEvent
import sk.calderen.chabad.model.pojo.DayEventGroup

/**
 * types and indexes are parallel lists of the same length. types[i] picks the header or item
 * layout, and indexes[i] indexes into headers for a header row or into items otherwise.
 */
class EventsAdapter(val items: ArrayList<DayEvent>, val headers: ArrayList<DayEventGroup>, val types: ArrayList<Int>,
                    val indexes: ArrayList<Int>, val context: Context) : RecyclerView.Adapter<EventsAdapter.ViewHolder>() {
    // Define a view holder
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        val title: TextView? = view.findViewById<View>(R.id.text1) as TextView?
        val time: TextView? = view.findViewById<View>(R.id.time) as TextView?
        val divider: View? = view.findViewById(R.id.divider)

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview

        fun showDivider(show: Int) {
            // The layout must contain R.id.divider, or this throws. show takes a View visibility
            // constant.
            divider!!.visibility = show
        }
    }

    /**
     * Type 0 means header. Every other value uses the item layout.
     */
    private var TYPE_HEADER = 0

    // Returns the total count of items in the list
    override fun getItemCount(): Int {
        // The row count comes from types, not from items or headers.
        return types.size
    }

    // Usually involves inflating a layout from XML and returning the holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val contactView: View
        if (viewType == TYPE_HEADER) {
            contactView = inflater.inflate(R.layout.events_header, parent, false)
        } else {
            contactView = inflater.inflate(R.layout.events_item, parent, false)
        }
        // Return a new holder instance
        return ViewHolder(contactView)
    }

    override fun getItemViewType(position: Int): Int {
        return types[position]
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val index = indexes[position]

        if (types[position] == TYPE_HEADER) {
            // The language comes from the "initialisation" preferences and defaults to "hu". Any
            // value other than "en" (case-insensitive) shows the Hungarian titles.
            val prefs = context.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
            val language = prefs.getString("locale", "hu")
            if (language!!.compareTo("en", true) == 0) {
                holder.title?.text = headers[index].titleEn
            } else {
                holder.title?.text = headers[index].titleHu
            }
            // The first header, index 0, hides its divider. Every later header shows it, set each
            // time because holders are recycled.
            if (index == 0) {
                holder.showDivider(View.GONE)
            } else {
                holder.showDivider(View.VISIBLE)
            }
        } else {
            val prefs = context.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
            val language = prefs.getString("locale", "hu")
            if (language!!.compareTo("en", true) == 0) {
                holder.title?.text = items[index].titleEn
            } else {
                holder.title?.text = items[index].titleHu
            }
            // Only item rows show a time.
            holder.time?.text = items[index].time
        }
    }
}
