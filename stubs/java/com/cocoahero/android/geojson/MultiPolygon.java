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

public class MultiPolygon extends GeoJSONObject {

    private final List<Polygon> mPolygons = new ArrayList<>();

    /**
     * Reads [[[[lng, lat], ...], ...], ...]; entries that are not arrays are skipped.
     */
    MultiPolygon(JSONArray coordinates) {
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray polygon = coordinates.optJSONArray(i);
            if (polygon != null) {
                mPolygons.add(new Polygon(polygon));
            }
        }
    }

    /**
     * The live list.
     */
    public List<Polygon> getPolygons() {
        return mPolygons;
    }

    @Override
    public String getType() {
        return "MultiPolygon";
    }

    @Override
    JSONArray coordinatesToJSON() throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (Polygon polygon : mPolygons) {
            coordinates.put(polygon.coordinatesToJSON());
        }
        return coordinates;
    }
}
