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

public class Polygon extends GeoJSONObject {

    private final List<Ring> mRings = new ArrayList<>();

    public Polygon(Ring ring) {
        mRings.add(ring);
    }

    /**
     * Reads [[[lng, lat], ...], ...]; the first ring is the outer one. Entries that are not
     * arrays are skipped.
     */
    Polygon(JSONArray coordinates) {
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray ring = coordinates.optJSONArray(i);
            if (ring != null) {
                mRings.add(new Ring(ring));
            }
        }
    }

    /**
     * The live list.
     */
    public List<Ring> getRings() {
        return mRings;
    }

    @Override
    public String getType() {
        return "Polygon";
    }

    JSONArray coordinatesToJSON() throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (Ring ring : mRings) {
            coordinates.put(ring.coordinatesToJSON());
        }
        return coordinates;
    }
}
