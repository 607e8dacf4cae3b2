/*
 * Stand-in: a small replacement for the GeoJSON library (com.cocoahero.android.geojson), written
 * from the app's callers. It holds only the classes and members the app uses.
 */
package com.cocoahero.android.geojson;

import org.json.JSONArray;

/**
 * One ring of a Polygon: its positions as a LineString holds them; the ring is not closed
 * automatically.
 */
public class Ring extends LineString {

    public Ring() {
    }

    Ring(JSONArray coordinates) {
        super(coordinates);
    }
}
