// Stand-in for com.google.android.gms.location.LocationServices (play-services-location; Google Play
// services cannot run here). Only what the app calls.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/** The entry point to location services. */
public final class LocationServices {
    /** The location API, for GoogleApiClient.Builder.addApi. */
    public static final Api API = new Api();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
