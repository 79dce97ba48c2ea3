/*
 * Supplies the tab strip above a month pager. Each tab shows the label that the pager's
 * CalendarAdapter gives for that page, and the tab count follows the pager's page count. Tapping a
 * tab moves the pager to that page, and the tab at currentIndicatorPosition is drawn in bold.
 */
package sk.calderen.chabad.adapter

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.nshmura.recyclertablayout.RecyclerTabLayout

import sk.calderen.chabad.R

/**
 * This Adapter must required all methods of [RecyclerTabLayout.Adapter].
 */
class CustomRecyclerViewAdapter(viewPager: ViewPager) :
    RecyclerTabLayout.Adapter<CustomRecyclerViewAdapter.ViewHolder>(viewPager) {

    /**
     * The pager must already hold a CalendarAdapter when this adapter is built, or the cast
     * throws.
     */
    private val mAdapter = viewPager.adapter as CalendarAdapter

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)

        init {
            itemView.setOnClickListener { viewPager.currentItem = adapterPosition }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_custom_view_tab, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val monthDisplayed = mAdapter.getMonthDisplayed(position)
        holder.title.text = monthDisplayed
        val spanString = SpannableString(monthDisplayed)
        // Each bind builds a fresh span, so a recycled row that was bold loses the bold unless it
        // is at the indicator position.
        if (position == currentIndicatorPosition) {
            spanString.setSpan(StyleSpan(Typeface.BOLD), 0, spanString.length, 0)
        }
        holder.title.text = spanString
    }

    override fun getItemCount(): Int {
        return mAdapter.count
    }
}
