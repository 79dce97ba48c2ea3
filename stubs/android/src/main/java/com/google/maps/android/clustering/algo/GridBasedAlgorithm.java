// Stand-in for com.google.maps.android.clustering.algo.GridBasedAlgorithm (android-maps-utils),
// replaced here because the real clustering needs far more of the Google Maps SDK than its
// stand-in offers.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups the items whose Mercator positions fall into the same square cell of 100 dp at the (whole)
 * zoom level. Each cluster sits at the mean position of its items.
 */
public class GridBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private static final int GRID_DP = 100;

    private final Set<T> items = new LinkedHashSet<>();

    @Override
    public boolean addItem(T item) {
        return items.add(item);
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    @Override
    public Collection<T> getItems() {
        return Collections.unmodifiableSet(items);
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        double cells = Math.ceil(256 * Math.pow(2, (int) zoom) / GRID_DP);
        Map<Long, List<T>> grid = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double x = (p.longitude + 180.0) / 360.0;
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
            double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
            long cx = (long) Math.min(cells - 1, Math.floor(x * cells));
            long cy = (long) Math.min(cells - 1, Math.floor(y * cells));
            grid.computeIfAbsent(cx * (long) cells + cy, k -> new ArrayList<>()).add(item);
        }
        Set<StaticCluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> cell : grid.values()) {
            double lat = 0;
            double lng = 0;
            for (T item : cell) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            StaticCluster<T> cluster = new StaticCluster<>(
                    new LatLng(lat / cell.size(), lng / cell.size()));
            for (T item : cell) cluster.add(item);
            clusters.add(cluster);
        }
        return clusters;
    }
}
