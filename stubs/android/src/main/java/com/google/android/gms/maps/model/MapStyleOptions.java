// Stand-in for com.google.android.gms.maps.model.MapStyleOptions (Google Maps SDK), whose renderer
// cannot run here, so a style has nothing to hold.
package com.google.android.gms.maps.model;

import android.content.Context;

/** A map style. */
public final class MapStyleOptions {

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        return new MapStyleOptions();
    }
}
