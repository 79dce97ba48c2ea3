// Stand-in for com.google.android.gms.common.api.Api (play-services-base; Google Play services
// cannot run here). Only an API handle for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

/** A Google Play services API a client may use. */
public final class Api {
}
