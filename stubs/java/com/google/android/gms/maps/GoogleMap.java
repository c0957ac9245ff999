// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its markers, polylines and camera position; draws nothing.
 */
public class GoogleMap
{
    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private OnInfoWindowClickListener infoWindowClickListener;

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(options.getPoints());
        polylines.add(polyline);
        return polyline;
    }

    public void clear()
    {
        markers.clear();
        polylines.clear();
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    public void animateCamera(CameraUpdate update)
    {
        cameraPosition = update.position;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        infoWindowClickListener = listener;
    }
}
