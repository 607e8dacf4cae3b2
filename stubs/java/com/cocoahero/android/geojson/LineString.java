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

public class LineString extends GeoJSONObject {

    private final List<Position> mPositions = new ArrayList<>();

    public LineString() {
    }

    /**
     * Reads [[lng, lat], ...]; entries that are not arrays are skipped.
     */
    LineString(JSONArray coordinates) {
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray position = coordinates.optJSONArray(i);
            if (position != null) {
                mPositions.add(new Position(position));
            }
        }
    }

    public void addPosition(Position position) {
        mPositions.add(position);
    }

    /**
     * Removes that very position object (identity).
     */
    public void removePosition(Position position) {
        mPositions.remove(position);
    }

    /**
     * The live list.
     */
    public List<Position> getPositions() {
        return mPositions;
    }

    @Override
    public String getType() {
        return "LineString";
    }

    JSONArray coordinatesToJSON() throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (Position position : mPositions) {
            coordinates.put(position.toJSON());
        }
        return coordinates;
    }
}
