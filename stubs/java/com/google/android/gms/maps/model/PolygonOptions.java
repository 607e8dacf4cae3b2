// Stand-in for the Google Maps (Play services) PolygonOptions; the stand-in map draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Its defaults match Play services (black stroke, transparent fill, z-index 0), but the resulting
 * polygon is never drawn.
 */
public final class PolygonOptions {

    final List<LatLng> mPoints = new ArrayList<>();
    int mStrokeColor = 0xff000000;
    int mFillColor = 0x00000000;
    float mZIndex;

    public PolygonOptions() {
    }

    public PolygonOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
