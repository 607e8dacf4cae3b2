/*
 * Stand-in: a small replacement for the GeoJSON library (com.cocoahero.android.geojson), written
 * from the app's callers. It holds only the classes and members the app uses.
 */
package com.cocoahero.android.geojson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON geometry. toJSON() writes {"type": getType(), "coordinates": ...}.
 */
public abstract class GeoJSONObject {

    GeoJSONObject() {
    }

    public abstract String getType();

    /**
     * The "coordinates" value; null writes none.
     */
    abstract Object coordinatesToJSON() throws JSONException;

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", getType());
        json.put("coordinates", coordinatesToJSON());
        return json;
    }
}
