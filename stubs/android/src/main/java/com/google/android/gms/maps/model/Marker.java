// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK), whose renderer cannot
// run here. Made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** A marker on the map. */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final Consumer<Marker> onRemove;

    /**
     * Stand-in internals (the real constructor is not public API): made by the stand-in GoogleMap,
     * which hears of remove() through onRemove.
     */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Stand-in internals (not in the real API): the image, null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Takes the marker off its map. */
    public void remove() {
        onRemove.accept(this);
    }
}
