/*
 * Draws markers for a ClusterManager. Clusters become a round, accent-tinted badge that shows the
 * item count. A single item gets an icon chosen from its MarkerClusterItem data. Both paths use
 * the context and IconGenerator created at construction. The class is generic in T, but
 * onBeforeClusterItemRendered casts every item to MarkerClusterItem, so the manager must hold only
 * that type, or rendering throws ClassCastException.
 */
package sk.calderen.chabad.model.pojo

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import sk.calderen.chabad.R

class MarkerClusterRenderer<T : ClusterItem>(context: Context, googleMap: GoogleMap,
                                             clusterManager: ClusterManager<T>) : DefaultClusterRenderer<T>(context, googleMap, clusterManager) {
    /**
     * Shared by both badge paths. Its background and content view persist between calls, so each
     * path sets both before it calls makeIcon.
     */
    private val mClusterIconGenerator: IconGenerator
    private val mContext: Context

    init {
        mClusterIconGenerator = IconGenerator(context)
        mContext = context
    }

    // Only groups of more than six items are drawn as a cluster
    override fun shouldRenderAsCluster(cluster: Cluster<T>?): Boolean {
        return cluster != null && cluster.size > 6
    }

    /**
     * Picks the icon in priority order. The selected state wins over everything; otherwise
     * groupCount 1 gets a category icon, and any other groupCount gets a count badge. A null
     * markerOptions throws at the !! dereference.
     */
    override fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions?) {
        val markerItem = item as MarkerClusterItem
        if (markerItem.selected) {
            markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark))
        } else if (markerItem.groupCount == 1) {
            // Categories 0 to 7 each map to their own drawable. Any other value, including
            // negative ones, falls through to mark_other; for example, category 9 uses the generic
            // icon.
            when {
                markerItem.category == 0 -> {
                    markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_syn))
                }
                markerItem.category == 1 -> {
                    markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_cem))
                }
                markerItem.category == 2 -> {
                    markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_ed))
                }
                markerItem.category == 3 -> {
                    markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_inst))
                }
                markerItem.category == 4 -> {
                    markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_com))
                }
                markerItem.category == 5 -> {
                    markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_food))
                }
                markerItem.category == 6 -> {
                    markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_eld))
                }
                markerItem.category == 7 -> {
                    markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_hab))
                }
                else -> {
                    markerOptions!!.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_other))

                }
            }
        } else {
            // An item that stands for several places shows groupCount as text on the mark
            // drawable, so groupCount 3 renders a marker labelled "3". A groupCount of 0 or below
            // also lands here.
            val shape = mContext.getDrawable(R.drawable.mark)
            mClusterIconGenerator.setBackground(shape)
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated without a parent, so a fresh view is built on every render.
            val layout = inflater.inflate(R.layout.cluster_view, null, false)
            mClusterIconGenerator.setContentView(layout)
            val bm = mClusterIconGenerator.makeIcon(markerItem.groupCount.toString())
            markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(bm))

        }

    }

    /**
     * Cluster badges use a circle drawable and print cluster.size, so a cluster of twelve items
     * shows "12".
     */
    override fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {
        val shape = mContext.getDrawable(R.drawable.baseline_lens_black_24dp)
        // SRC_ATOP keeps the circle's alpha and replaces its color with the accent color. If the
        // drawable fails to load, shape is null, the tint is skipped, and a null background is
        // passed on.
        shape?.setColorFilter(mContext.resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
        mClusterIconGenerator.setBackground(shape)
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.cluster_view, null, false)
        mClusterIconGenerator.setContentView(layout)
        val bm = mClusterIconGenerator.makeIcon(cluster.size.toString())
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bm))
    }

}
