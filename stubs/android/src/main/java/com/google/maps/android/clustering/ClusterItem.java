// Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils), replaced here
// because the real clustering needs far more of the Google Maps SDK than its stand-in offers.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/** A point that ClusterManager may group with its neighbours. */
public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
