// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Maps SDK), whose renderer
// cannot run here. No tilt or bearing: the stand-in map is always flat and north-up.
package com.google.android.gms.maps.model;

/** Where the camera looks: its target and zoom level. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
