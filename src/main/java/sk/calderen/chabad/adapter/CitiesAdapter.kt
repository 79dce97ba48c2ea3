/*
 * Lists Places autocomplete predictions in a RecyclerView using a caller-supplied row layout; the
 * text appears only if that layout has a TextView with id text1.
 */
package sk.calderen.chabad.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.AutocompletePrediction

import sk.calderen.chabad.R

/**
 *   Adapter for the city searching items
 */
class CitiesAdapter(val items : List<AutocompletePrediction>, val context : Context, val layout : Int) :
    RecyclerView.Adapter<CitiesAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Lets the caller turn a row position back into the Places place id of that prediction.
     */
    fun getPlaceId(position: Int): String {
        return items.get(position).placeId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: CitiesAdapter.ViewHolder, position: Int) {
        // getFullText with a null style returns the prediction's whole text without any
        // highlighting of the matched parts.
        holder.text1?.setText(items.get(position).getFullText(null).toString())
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text1 = view.findViewById(R.id.text1) as TextView?
    }
}
