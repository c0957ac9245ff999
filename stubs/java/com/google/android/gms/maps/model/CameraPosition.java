// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.maps.model;

public class CameraPosition
{
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    private CameraPosition(LatLng target, float zoom, float bearing)
    {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static class Builder
    {
        private LatLng target;
        private float zoom, bearing;

        public Builder target(LatLng target)
        {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom)
        {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing)
        {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build()
        {
            return new CameraPosition(target, zoom, bearing);
        }
    }
}
