// Stand-in for com.google.android.gms.common.api.Api (play-services-base; Google Play services
// cannot run here). Only a named API handle for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

/** Names a Google Play services API a client may use. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
