// Stand-in for the Google Maps (Play services) Polyline: it holds the line's state on the stand-in map and draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mMapPolylines;
    private List<LatLng> mPoints;
    private final int mColor;
    private final float mZIndex;

    /**
     * Stand-in wiring, called by GoogleMap.addPolyline: mapPolylines is the map's own line list,
     * which remove() takes this line out of.
     */
    public Polyline(List<Polyline> mapPolylines, PolylineOptions options) {
        mMapPolylines = mapPolylines;
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mZIndex = options.mZIndex;
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public void remove() {
        mMapPolylines.remove(this);
    }
}
