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

public class MultiLineString extends GeoJSONObject {

    private final List<LineString> mLineStrings = new ArrayList<>();

    /**
     * Reads [[[lng, lat], ...], ...]; entries that are not arrays are skipped.
     */
    MultiLineString(JSONArray coordinates) {
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray lineString = coordinates.optJSONArray(i);
            if (lineString != null) {
                mLineStrings.add(new LineString(lineString));
            }
        }
    }

    /**
     * The live list.
     */
    public List<LineString> getLineStrings() {
        return mLineStrings;
    }

    @Override
    public String getType() {
        return "MultiLineString";
    }

    @Override
    JSONArray coordinatesToJSON() throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (LineString lineString : mLineStrings) {
            coordinates.put(lineString.coordinatesToJSON());
        }
        return coordinates;
    }
}
