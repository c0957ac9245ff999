// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.maps;

public class UiSettings
{
    private boolean zoomControlsEnabled = true, allGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled)
    {
        zoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled)
    {
        allGesturesEnabled = enabled;
    }
}
