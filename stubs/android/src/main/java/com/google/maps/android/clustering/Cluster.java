// Stand-in for com.google.maps.android.clustering.Cluster (android-maps-utils), replaced here
// because the real clustering needs far more of the Google Maps SDK than its stand-in offers.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/** Items drawn together as one marker. */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
