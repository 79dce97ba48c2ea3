/*
 * Shows community centers in a RecyclerView and narrows them by a case-insensitive title search
 * through the Filterable contract. The constructor list stays the full source, while
 * centersSearchList holds what is shown; it starts as that same list and is replaced by each
 * published filter result. Counting, binding and clicks all read centersSearchList, so positions
 * refer to the rows currently shown. A click hands the center itself to the supplied
 * ItemClickListener.
 */
package sk.calderen.chabad.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import sk.calderen.chabad.R
import sk.calderen.chabad.model.pojo.CommunityCenter

/**
 *    RecyclerView adapter for the CommunityCenterList items
 */
class CentersFilterAdapter(private val context: Context, private val centersList: List<CommunityCenter>,
                           internal val listener: ItemClickListener): RecyclerView.Adapter<CentersFilterAdapter.CentersFilterViewHolder>(), Filterable {

    /**
     * Nullable, but only ever assigned non-null lists here, which the !! reads below depend on.
     */
    internal var centersSearchList: List<CommunityCenter>? = centersList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CentersFilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.map_search_item, parent, false)
        return CentersFilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: CentersFilterViewHolder, position: Int) {
        holder.textSearchName.text = centersSearchList!![position].title
        holder.centerDistance.text = centersSearchList!![position].distance
        // categoryId picks the icon for values 0 to 8; any other value leaves whatever icon the
        // recycled view last showed.
        when(centersSearchList!![position].categoryId) {
            0 -> holder.centerIcon.setImageResource(R.drawable.synagogue)
            1 -> holder.centerIcon.setImageResource(R.drawable.cemetry)
            2 -> holder.centerIcon.setImageResource(R.drawable.educational)
            3 -> holder.centerIcon.setImageResource(R.drawable.institut)
            4 -> holder.centerIcon.setImageResource(R.drawable.community)
            5 -> holder.centerIcon.setImageResource(R.drawable.food)
            6 -> holder.centerIcon.setImageResource(R.drawable.elderly)
            7 -> holder.centerIcon.setImageResource(R.drawable.habitation)
            8 -> holder.centerIcon.setImageResource(R.drawable.other)
        }

    }

    /**
     * Counts the filtered list, so after a search the row count equals the number of matches.
     */
    override fun getItemCount(): Int {
        return centersSearchList!!.size
    }

    override fun getFilter(): Filter {
        return object: Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // The shown list changes only in publishResults, on the main thread.
                val results: List<CommunityCenter>
                // An empty query returns the full source list, so clearing the search brings back
                // every center.
                if (charString.length == 0) {
                    results = centersList
                } else {
                    val filteredList = ArrayList<CommunityCenter>()
                    for (row in centersList) {
                        // Matches when the lowercased title contains the lowercased query
                        // anywhere, for example query "Syn" matches title "Old synagogue"; a null
                        // title throws at the !!.
                        if (row.title!!.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row)
                        }
                    }

                    results = filteredList
                }

                val filterResults = Filter.FilterResults()
                filterResults.values = results
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // Replaces the shown list as a whole and redraws every row; centersList itself is
                // never changed.
                centersSearchList = filterResults.values as ArrayList<CommunityCenter>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Inner so the click handler can read the adapter's current centersSearchList and listener.
     */
    inner class CentersFilterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var textSearchName: TextView = view.findViewById(R.id.textSearchName)
        var centerDistance: TextView = view.findViewById(R.id.centerDistance)
        var centerIcon: ImageView = view.findViewById(R.id.centerIcon)

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // adapterPosition indexes the filtered list, so the click reports the center
                    // actually shown in that row; a row between a new result and its layout has none.
                    if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClicked(centersSearchList!![adapterPosition])
                }
            })
        }
    }

    /**
     * Receives the CommunityCenter from the tapped row rather than its position, so the caller
     * never has to map filtered positions back.
     */
    interface ItemClickListener {
        fun onItemClicked(center: CommunityCenter)
    }
}
