// Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils), replaced
// here because the real clustering needs far more of the Google Maps SDK than its stand-in offers.
// Only what the app calls; clustering runs at once on the calling thread.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Holds the items, groups them for the map's zoom level and has its renderer draw them. Set it as
 * the map's camera-idle listener to regroup after zooming, and as its marker-click listener to hear
 * cluster and item clicks.
 */
public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    /** Told when a cluster's marker is tapped; true consumes the tap. */
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    /** Told when a single item's marker is tapped; true consumes the tap. */
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final Algorithm<T> algorithm = new GridBasedAlgorithm<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    /** The whole zoom level last clustered for; NaN before the first cluster(). */
    private float clusteredZoom = Float.NaN;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /** Draws with this renderer from now on; the old renderer's markers are removed. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onRemove();
        this.renderer = renderer;
        clusteredZoom = Float.NaN;
    }

    public Algorithm<T> getAlgorithm() {
        return algorithm;
    }

    public boolean addItem(T item) {
        return algorithm.addItem(item);
    }

    /** Forgets all items; the map keeps showing the last clustering until cluster() is called. */
    public void clearItems() {
        algorithm.clearItems();
    }

    /** Groups the items for the current zoom level and redraws them. */
    public void cluster() {
        float zoom = map.getCameraPosition().zoom;
        clusteredZoom = (int) zoom;
        renderer.onClustersChanged(algorithm.getClusters(zoom));
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    /** Regroups when the camera stopped at another whole zoom level. */
    @Override
    public void onCameraIdle() {
        if (!Float.isNaN(clusteredZoom) && (int) map.getCameraPosition().zoom != clusteredZoom) {
            cluster();
        }
    }

    /** Passes a tap on one of the renderer's markers to the cluster or item listener. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return itemClickListener != null && itemClickListener.onClusterItemClick(item);
        }
        return false;
    }
}
