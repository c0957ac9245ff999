// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices
{
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
