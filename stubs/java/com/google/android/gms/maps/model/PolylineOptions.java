// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions
{
    private final List<LatLng> points = new ArrayList<>();
    private int color;

    public PolylineOptions add(LatLng point)
    {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color)
    {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints()
    {
        return points;
    }
}
