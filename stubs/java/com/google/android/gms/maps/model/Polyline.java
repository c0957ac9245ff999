// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline
{
    private List<LatLng> points;

    public Polyline(List<LatLng> points)
    {
        this.points = new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points)
    {
        this.points = new ArrayList<>(points);
    }
}
