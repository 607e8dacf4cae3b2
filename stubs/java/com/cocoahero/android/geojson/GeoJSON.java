/*
 * Stand-in: a small replacement for the GeoJSON library (com.cocoahero.android.geojson), written
 * from the app's callers. It holds only the classes and members the app uses.
 */
package com.cocoahero.android.geojson;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeoJSON {

    private GeoJSON() {
    }

    /**
     * Parses a Point, LineString, Polygon, MultiPoint, MultiLineString or MultiPolygon geometry.
     * Any other type, or a geometry without a "coordinates" array, gives null.
     */
    public static GeoJSONObject parse(JSONObject json) {
        String type = json.optString("type");
        JSONArray coordinates = json.optJSONArray("coordinates");
        if (coordinates == null) {
            return null;
        }
        // A Feature, FeatureCollection or GeometryCollection gives null in this stub, though the
        // library parses those types as well.
        switch (type) {
            case "Point":
                return new Point(new Position(coordinates));
            case "LineString":
                return new LineString(coordinates);
            case "Polygon":
                return new Polygon(coordinates);
            case "MultiPoint":
                return new MultiPoint(coordinates);
            case "MultiLineString":
                return new MultiLineString(coordinates);
            case "MultiPolygon":
                return new MultiPolygon(coordinates);
            default:
                return null;
        }
    }
}
