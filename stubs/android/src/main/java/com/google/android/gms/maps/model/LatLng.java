// Stand-in for com.google.android.gms.maps.model.LatLng (Google Maps SDK, play-services-maps),
// whose renderer cannot run here.
package com.google.android.gms.maps.model;

/** A point in degrees. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
