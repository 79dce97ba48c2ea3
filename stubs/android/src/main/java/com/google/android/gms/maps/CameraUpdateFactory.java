// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK), whose renderer
// cannot run here. Only the factories the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(latLng, GoogleMap.clampZoom(zoom)));
    }

    /**
     * Centres the bounds and zooms in as far as they still fit inside the map less padding on each
     * side. Like the real one, it needs the map's size: applying it before the map view has been
     * laid out throws IllegalStateException.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, w, h, density) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not"
                        + " yet occurred for the map view.");
            }
            double west = GoogleMap.worldX(bounds.southwest.longitude);
            double east = GoogleMap.worldX(bounds.northeast.longitude);
            double north = GoogleMap.worldY(bounds.northeast.latitude);
            double south = GoogleMap.worldY(bounds.southwest.latitude);
            double spanX = east - west;
            double spanY = south - north;
            double tile = GoogleMap.TILE_DP * density;
            double room = Math.max(1, w - 2 * padding);
            double roomY = Math.max(1, h - 2 * padding);
            double zoom = GoogleMap.MAX_ZOOM;
            if (spanX > 0) zoom = Math.min(zoom, log2(room / (spanX * tile)));
            if (spanY > 0) zoom = Math.min(zoom, log2(roomY / (spanY * tile)));
            LatLng centre = new LatLng(GoogleMap.latitudeOf((north + south) / 2),
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            return new CameraPosition(centre, GoogleMap.clampZoom((float) zoom));
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
