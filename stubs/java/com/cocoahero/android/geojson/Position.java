/*
 * Stand-in: a small replacement for the GeoJSON library (com.cocoahero.android.geojson), written
 * from the app's callers. It holds only the classes and members the app uses.
 */
package com.cocoahero.android.geojson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A coordinate. Constructors take latitude first; the JSON form is [lng, lat] or [lng, lat, alt].
 * Positions compare by identity.
 */
public class Position {

    private double mLatitude;
    private double mLongitude;
    private double mAltitude = 0.0;
    private boolean mHasAltitude = false;

    public Position(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public Position(double latitude, double longitude, double altitude) {
        this(latitude, longitude);
        setAltitude(altitude);
    }

    /**
     * Reads [lng, lat] or [lng, lat, alt]; a missing or non-numeric value reads as NaN.
     */
    public Position(JSONArray coordinates) {
        this(coordinates.optDouble(1), coordinates.optDouble(0));
        if (coordinates.length() > 2) {
            setAltitude(coordinates.optDouble(2));
        }
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * 0.0 when no altitude was given.
     */
    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
        mHasAltitude = true;
    }

    /**
     * True only when an altitude was given (constructor, JSON third value or setAltitude).
     */
    public boolean hasAltitude() {
        return mHasAltitude;
    }

    public JSONArray toJSON() throws JSONException {
        JSONArray coordinates = new JSONArray();
        coordinates.put(mLongitude);
        coordinates.put(mLatitude);
        if (mHasAltitude) {
            coordinates.put(mAltitude);
        }
        return coordinates;
    }
}
