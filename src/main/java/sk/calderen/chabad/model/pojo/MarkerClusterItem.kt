/*
 * Adapts one map point to the maps-utils ClusterItem interface. It carries category, group and
 * center indexes, a group count, and a mutable selected flag that the renderer reads to choose the
 * item's icon.
 */
package sk.calderen.chabad.model.pojo

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class MarkerClusterItem(
    private val mPosition: LatLng,
    private val mTitle: String,
    val category: Int,
    val groupPosition: Int,
    val centerPosition: Int,
    val groupCount: Int,
    var selected: Boolean
) : ClusterItem {

    override fun getPosition(): LatLng {
        return mPosition
    }

    override fun getTitle(): String {
        return mTitle
    }

    override fun getSnippet(): String {
        return ""
    }

}
