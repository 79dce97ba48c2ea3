// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps SDK), whose renderer
// cannot run here.
package com.google.android.gms.maps;

/** Told when a map is ready; see SupportMapFragment.getMapAsync. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
