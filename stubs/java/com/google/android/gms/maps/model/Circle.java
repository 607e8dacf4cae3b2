// Stand-in for the Google Maps (Play services) Circle: it holds the circle's state on the stand-in map and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mMapCircles;
    private LatLng mCenter;
    private double mRadius;
    private final int mStrokeColor;
    private final int mFillColor;
    private final float mZIndex;

    /**
     * Stand-in wiring, called by GoogleMap.addCircle: mapCircles is the map's own circle list,
     * which remove() takes this circle out of.
     */
    public Circle(List<Circle> mapCircles, CircleOptions options) {
        mMapCircles = mapCircles;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
        mZIndex = options.mZIndex;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public double getRadius() {
        return mRadius;
    }

    public void remove() {
        mMapCircles.remove(this);
    }
}
