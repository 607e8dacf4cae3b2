/*
 * Stand-in: a small replacement for the GeoJSON library (com.cocoahero.android.geojson), written
 * from the app's callers. It holds only the classes and members the app uses.
 */
package com.cocoahero.android.geojson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One ring of a Polygon. The positions are kept as given; the ring is not closed automatically.
 */
public class Ring {

    private final List<Position> mPositions = new ArrayList<>();

    public Ring() {
    }

    /**
     * Reads [[lng, lat], ...]; entries that are not arrays are skipped.
     */
    Ring(JSONArray coordinates) {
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

    JSONArray toJSON() throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (Position position : mPositions) {
            coordinates.put(position.toJSON());
        }
        return coordinates;
    }
}
