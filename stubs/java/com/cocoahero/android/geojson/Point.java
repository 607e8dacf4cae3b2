/*
 * Stand-in: a small replacement for the GeoJSON library (com.cocoahero.android.geojson), written
 * from the app's callers. It holds only the classes and members the app uses.
 */
package com.cocoahero.android.geojson;

import org.json.JSONArray;
import org.json.JSONException;

public class Point extends GeoJSONObject {

    private Position mPosition;

    /**
     * A point without a position; its JSON has no "coordinates" until setPosition is called.
     */
    public Point() {
    }

    public Point(Position position) {
        mPosition = position;
    }

    public Point(double latitude, double longitude) {
        this(new Position(latitude, longitude));
    }

    public Position getPosition() {
        return mPosition;
    }

    public void setPosition(Position position) {
        mPosition = position;
    }

    @Override
    public String getType() {
        return "Point";
    }

    @Override
    JSONArray coordinatesToJSON() throws JSONException {
        return (mPosition != null) ? mPosition.toJSON() : null;
    }
}
