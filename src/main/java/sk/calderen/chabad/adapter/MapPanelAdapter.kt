/*
 * Binds a list of CommunityCenter entries to RecyclerView rows that show each center's title and
 * category icon. The RecyclerView calls onCreateViewHolder to inflate a row, whose ViewHolder
 * looks up its views once, then calls onBindViewHolder for each position it shows. getCenter lets
 * callers read the entry behind a position, such as a tapped row.
 */
package sk.calderen.chabad.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import sk.calderen.chabad.R
import sk.calderen.chabad.model.pojo.CommunityCenter

class MapPanelAdapter(val items: ArrayList<CommunityCenter>, val context: Context): RecyclerView.Adapter<MapPanelAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.map_panel_item, parent, false)
        return ViewHolder(v)
    }

    /**
     * Reads the same list the adapter shows, so position must be in 0 until getItemCount().
     */
    fun getCenter(position: Int): CommunityCenter {
        return items[position]
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title?.text = items[position].title
        // Each categoryId from 0 through 8 picks one drawable. Any other value sets nothing, so a
        // recycled row keeps the icon of the center it showed before.
        when (items[position].categoryId) {
            0 -> holder.centerIcon?.setImageResource(R.drawable.synagogue)
            1 -> holder.centerIcon?.setImageResource(R.drawable.cemetry)
            2 -> holder.centerIcon?.setImageResource(R.drawable.educational)
            3 -> holder.centerIcon?.setImageResource(R.drawable.institut)
            4 -> holder.centerIcon?.setImageResource(R.drawable.community)
            5 -> holder.centerIcon?.setImageResource(R.drawable.food)
            6 -> holder.centerIcon?.setImageResource(R.drawable.elderly)
            7 -> holder.centerIcon?.setImageResource(R.drawable.habitation)
            8 -> holder.centerIcon?.setImageResource(R.drawable.other)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.text1)
        val centerIcon = view.findViewById<ImageView>(R.id.centerIcon)
    }
}
