// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Answers the last fix that Android's LocationManager holds (GPS first, then network), or null.
 */
public class FusedLocationProviderApi
{
    public Location getLastLocation(GoogleApiClient client)
    {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
