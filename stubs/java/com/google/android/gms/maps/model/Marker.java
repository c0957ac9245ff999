// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.maps.model;

public class Marker
{
    private final LatLng position;
    private final String title;

    public Marker(LatLng position, String title)
    {
        this.position = position;
        this.title = title;
    }
}
