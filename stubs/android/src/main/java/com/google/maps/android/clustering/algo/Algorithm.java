// Stand-in for com.google.maps.android.clustering.algo.Algorithm (android-maps-utils), replaced
// here because the real clustering needs far more of the Google Maps SDK than its stand-in offers.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

/** Holds the items and groups them for a zoom level. */
public interface Algorithm<T extends ClusterItem> {
    boolean addItem(T item);

    void clearItems();

    Collection<T> getItems();

    Set<? extends Cluster<T>> getClusters(float zoom);
}
