/*
 * Binds a list of news query results into a RecyclerView, showing the first row with a header
 * layout and every later row with the item layout. Titles are parsed as HTML, and each row's image
 * is loaded by Glide from the first option of the first thumbnail media entry, with a placeholder
 * applied through RequestOptions. updateList appends to the same list the adapter reads, without
 * notifying RecyclerView of the change.
 */
package sk.calderen.chabad.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import sk.calderen.chabad.R

import unnamed.MyNewsQuery

/**
 *    RecyclerView adapter for the News items
 */

class ApolloNewsAdapter(val items : ArrayList<MyNewsQuery.New>, val context : Context) :
    RecyclerView.Adapter<ApolloNewsAdapter.ViewHolder>() {

    private var TYPE_HEADER = 0
    private val TYPE_ITEM = 1

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the id at an adapter position; position 0 is the header row but still maps to
     * items[0], because header and items share one index.
     */
    fun getSelectedId(position: Int): Int {
        return items.get(position).id()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var v: View
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.context).inflate(R.layout.news_item_header, parent, false)
        } else {
            v = LayoutInflater.from(parent.context).inflate(R.layout.news_item, parent, false)
        }

        return ViewHolder(v, viewType)
    }

    /**
     * Only position 0 gets the header type, so an empty list shows no header and every later
     * position uses the item layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    override fun onBindViewHolder(holder: ApolloNewsAdapter.ViewHolder, position: Int) {
        holder.tvNewsTitle?.text = items[position].title()
        // From API 24 the flagged overload with compact mode is used; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tvNewsTitle?.text = Html.fromHtml(items[position].title(), Html.FROM_HTML_MODE_COMPACT)
        } else {
            holder.tvNewsTitle?.text = Html.fromHtml(items[position].title());
        }

        val options = RequestOptions()
        options.centerCrop()
        options.placeholder(R.drawable.splash_logo)

        // The URL is taken only when the thumbnail has at least one media entry and that entry has
        // at least one option; otherwise Glide is given an empty string.
        val imgUrl: String? = if (items[position].fragments().thumbnail().media()?.isNotEmpty()!! &&
            items[position].fragments().thumbnail().media()?.get(0)?.options()?.isNotEmpty()!!) {
            items[position].fragments().thumbnail().media()?.get(0)?.options()?.get(0)?.url()!!
        } else {
            ""
        }

        Glide.with(context).asBitmap().load(imgUrl).apply(options).into(holder.ivImage)
    }

    class ViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
        /**
         * The title is nullable because both layouts share this holder, while ivImage is cast as
         * non-null, so both layouts have to contain an R.id.image view.
         */
        val tvNewsTitle = view.findViewById(R.id.text) as TextView?
        val ivImage = view.findViewById(R.id.image) as ImageView
    }

    fun updateList(news : ArrayList<MyNewsQuery.New>) {
        for (n in news) {
            items.add(n)
        }
    }
}
