/*
 * Stand-in: a small replacement for the GeoJSON library (com.cocoahero.android.geojson), written
 * from the app's callers. It holds only the classes and members the app uses.
 */
package com.cocoahero.android.geojson;

import org.json.JSONArray;

/**
 * Its positions are kept and written as a LineString's.
 */
public class MultiPoint extends LineString {

    MultiPoint(JSONArray coordinates) {
        super(coordinates);
    }

    @Override
    public String getType() {
        return "MultiPoint";
    }
}
