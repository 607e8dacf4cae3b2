/*
 * Stand-in: a small replacement for the GeoJSON library (com.cocoahero.android.geojson), written
 * from the app's callers. It holds only the classes and members the app uses.
 */
package com.cocoahero.android.geojson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPoint extends GeoJSONObject {

    private final List<Position> mPositions = new ArrayList<>();

    /**
     * Reads [[lng, lat], ...]; entries that are not arrays are skipped.
     */
    MultiPoint(JSONArray coordinates) {
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray position = coordinates.optJSONArray(i);
            if (position != null) {
                mPositions.add(new Position(position));
            }
        }
    }

    /**
     * The live list.
     */
    public List<Position> getPositions() {
        return mPositions;
    }

    @Override
    public String getType() {
        return "MultiPoint";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        JSONArray coordinates = new JSONArray();
        for (Position position : mPositions) {
            coordinates.put(position.toJSON());
        }
        json.put("coordinates", coordinates);
        return json;
    }
}
