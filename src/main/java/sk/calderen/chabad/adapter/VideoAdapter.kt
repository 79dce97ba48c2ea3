/*
 * Shows video entries from a VideoQuery result as RecyclerView rows with an HTML-decoded title, a
 * formatted upload date, a duration and a thumbnail. onCreateViewHolder inflates each row,
 * ViewHolder caches its views, and onBindViewHolder fills them for a position. getVideo returns
 * the entry behind a position.
 */
package sk.calderen.chabad.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat

import sk.calderen.chabad.R

import unnamed.VideoQuery

class VideoAdapter(val items: ArrayList<VideoQuery.Video>, val context: Context): RecyclerView.Adapter<VideoAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.video_item, parent, false)
        return ViewHolder(v)
    }

    fun getVideo(position: Int): VideoQuery.Video {
        return items[position]
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title?.text = items[position].title()

        // This replaces the raw title set just above with the HTML-decoded one.
        // FROM_HTML_MODE_COMPACT needs API 24, so older versions use the one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.title?.text = Html.fromHtml(items[position].title(), Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            holder.title?.text = Html.fromHtml(items[position].title())
        }

        // The timestamp's string form must match this pattern with no zone, e.g.
        // 2019-03-05T14:20:00, which then shows as "2019, Mar 05" in the default locale. parse
        // throws ParseException on any other shape.
        val uploadDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(items[position].timestamp().toString())
        val sdf = SimpleDateFormat("yyyy, MMM dd")

        holder.date?.text = sdf.format(uploadDate)
        // formatElapsedTime takes seconds, so 125 shows as 2:05.
        holder.duration?.text = DateUtils.formatElapsedTime(items[position].duration().toLong())

        val requestOptions = RequestOptions()
        requestOptions.centerCrop()
        requestOptions.placeholder(R.drawable.splash_logo)
        Glide.with(context)
                .asBitmap()
                .load(items[position].thumbnails()?.get(1)?.url())
                .apply(requestOptions)
                .into(holder.image)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.title)
        val image = view.findViewById<ImageView>(R.id.image)
        val date = view.findViewById<TextView>(R.id.date)
        val duration = view.findViewById<TextView>(R.id.duration)
    }
}
