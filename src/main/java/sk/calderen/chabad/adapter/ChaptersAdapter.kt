/*
 * Renders a prayer-book chapter list of header rows and item rows built from parallel lists. types
 * gives each row's view type and sets the row count, while indexes maps the same row to a position
 * in headers for a header row or in items for a chapter row. Chapter titles are picked by the
 * locale stored in the "initialisation" shared preferences.
 */
package sk.calderen.chabad.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import sk.calderen.chabad.R
import sk.calderen.chabad.model.pojo.PrayerBook

/**
 *    RecyclerView adapter for the Chapter items
 */
class ChaptersAdapter(val items : ArrayList<PrayerBook>, val headers : ArrayList<String>, val types : ArrayList<Int>,
                      val indexes : ArrayList<Int>, val context : Context) :
    RecyclerView.Adapter<ChaptersAdapter.ViewHolder>() {
    private var TYPE_HEADER = 0
    private val TYPE_ITEM = 1

    override fun getItemCount(): Int {
        return types.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var v: View
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.context).inflate(R.layout.chapters_header, parent, false)
        } else {
            v = LayoutInflater.from(parent.context).inflate(R.layout.chapters_item, parent, false)
        }

        return ViewHolder(v, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        return types[position]
    }

    /**
     * Example: types [0,1,1,0,1] with indexes [0,0,1,1,2] shows headers[0], items[0], items[1],
     * headers[1], items[2].
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var prefs = context.getSharedPreferences("initialisation", Context.MODE_PRIVATE)

        val index = indexes[position]
        val type = types[position]
        if (type != TYPE_HEADER) {
            // With no saved locale this falls back to "hu". Any value but "en", compared ignoring
            // case, shows the Hungarian title.
            val locale = prefs.getString("locale", "hu")!!
            when {
                locale.compareTo("en", true) == 0 -> {
                    holder.title?.text = items[index].titleEn
                }
                else -> {
                    holder.title?.text = items[index].titleHu
                }
            }

            // The divider shows only when the next row is another item, so it is hidden above a
            // header; the last row is not touched and keeps whatever visibility its recycled view
            // had.
            if (position < types.size-1) {
                if (types[position+1] != TYPE_HEADER) {
                    holder.divider.visibility = View.VISIBLE
                } else {
                    holder.divider.visibility = View.GONE
                }
            }

        } else {
            holder.title?.text = headers[index]
        }
    }

    class ViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
        /**
         * Both layouts share this holder, so title is nullable, and divider is only read for item
         * rows, so the header layout need not contain it.
         */
        val title = view.findViewById(R.id.text1) as TextView?
        val divider = view.findViewById<View>(R.id.divider)
    }
}
