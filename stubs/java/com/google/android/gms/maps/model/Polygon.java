// Stand-in for the Google Maps (Play services) Polygon: it holds the polygon's state on the stand-in map and draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> mMapPolygons;
    private List<LatLng> mPoints;
    private int mStrokeColor;
    private int mFillColor;
    private final float mZIndex;

    /**
     * Stand-in wiring, called by GoogleMap.addPolygon: mapPolygons is the map's own polygon list,
     * which remove() takes this polygon out of.
     */
    public Polygon(List<Polygon> mapPolygons, PolygonOptions options) {
        mMapPolygons = mapPolygons;
        mPoints = new ArrayList<>(options.mPoints);
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
        mZIndex = options.mZIndex;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public void remove() {
        mMapPolygons.remove(this);
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }
}
