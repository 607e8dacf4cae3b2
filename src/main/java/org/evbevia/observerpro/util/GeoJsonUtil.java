/*
 * Classifies GeoJSON geometries into a small set of simple shapes and computes map-facing values
 * for them: bounds, area or length, and a label position. getType drives everything: each shape
 * method switches on its result, and a Point carrying an altitude is read as a circle whose radius
 * in meters is that altitude. extractSimpleTypes splits Multi* collections into those simple
 * shapes so the other methods can take them one by one. For polygons only the first (outer) ring
 * is read, so holes never affect bounds, area or labels.
 */
package org.evbevia.observerpro.util;

import android.util.Log;

import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.MultiLineString;
import com.cocoahero.android.geojson.MultiPoint;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////////////

@SuppressWarnings("SimplifiableIfStatement")
public final class GeoJsonUtil {
    private static final String TAG = GeoJsonUtil.class.getSimpleName();

    /**
     * Codes returned by getType; TYPE_UNKNOWN covers null input and every geometry type other than
     * Point, LineString and Polygon, including all Multi* types.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_POINT = 1;
    public static final int TYPE_LINE = 2;
    public static final int TYPE_POLYGON = 3;
    public static final int TYPE_CIRCLE = 4;

    ////////////////////////////////////////////////////////////////////////////////////////

    public static int getType(GeoJSONObject object) {
        // A null object yields the empty string, which matches no branch, so null maps to
        // TYPE_UNKNOWN instead of throwing. Type names are compared case-insensitively.
        String type = object != null ? object.getType() : "";
        if ("Point".equalsIgnoreCase(type)) {
            Position position = ((Point)object).getPosition();
            // The altitude slot is reused as a circle radius in meters: a Point with altitude 250
            // is TYPE_CIRCLE with radius 250, while one without altitude is TYPE_POINT.
            if (position.hasAltitude()) {
                return TYPE_CIRCLE;
            } else {
                return TYPE_POINT;
            }
        } else if ("LineString".equalsIgnoreCase(type)) {
            return TYPE_LINE;
        } else if ("Polygon".equalsIgnoreCase(type)) {
            return TYPE_POLYGON;
        } else {
            return TYPE_UNKNOWN;
        }
    }

    /**
     * True exactly for points, circles, lines and polygons, the shapes the other methods here
     * handle directly.
     */
    public static boolean isSimpleType(GeoJSONObject object) {
        return getType(object) != TYPE_UNKNOWN;
    }

    /**
     * Returns a new list. A simple shape is returned alone, a MultiPoint becomes one new Point per
     * position, and MultiPolygon and MultiLineString contribute their member geometries as they
     * are. Null or any other type logs a warning and yields an empty list, never null.
     */
    public static List<GeoJSONObject> extractSimpleTypes(GeoJSONObject object) {
        String type = object != null ? object.getType() : "";
        List<GeoJSONObject> result = new ArrayList<>();
        if (isSimpleType(object)) {
            result.add(object);
        } else if ("MultiPoint".equalsIgnoreCase(type)) {
            MultiPoint iobject = (MultiPoint)object;
            for (Position position : iobject.getPositions()) {
                result.add(new Point(position));
            }
        } else if ("MultiPolygon".equalsIgnoreCase(type)) {
            MultiPolygon iobject = (MultiPolygon)object;
            for (Polygon polygon : iobject.getPolygons()) {
                result.add(polygon);
            }
        } else if ("MultiLineString".equalsIgnoreCase(type)) {
            MultiLineString iobject = (MultiLineString)object;
            for (LineString lineString : iobject.getLineStrings()) {
                result.add(lineString);
            }
        } else {
            Log.w(TAG, "extractSimpleTypes: unsupported type '" + type + "'");
        }
        return result;
    }

    /**
     * Adds the shape's extent to the caller's builder, so several shapes can be accumulated into
     * one LatLngBounds before build(). A non-null unsupported type only logs a warning and adds
     * nothing.
     */
    public static void getBounds(GeoJSONObject object, LatLngBounds.Builder builder) {
        int type = getType(object);
        switch (type) {
            case TYPE_POINT: {
                Point iobject = (Point)object;
                Position position = iobject.getPosition();
                LatLng location = new LatLng(position.getLatitude(), position.getLongitude());
                builder.include(location);
                break;
            }
            case TYPE_CIRCLE: {
                Point iobject = (Point)object;
                Position position = iobject.getPosition();
                LatLng location = new LatLng(position.getLatitude(), position.getLongitude());
                double radiusMeters = position.getAltitude();
                builder.include(location);
                // Including the points at the radius due north, east, south and west of the centre
                // makes the box enclose the whole circle; for a 100 m radius the box spans about
                // 200 m each way.
                int[] headings = new int[] { 0, 90, 180, 270 };
                for (int heading : headings) {
                    LatLng p = SphericalUtil.computeOffset(location, radiusMeters, heading);
                    builder.include(p);
                }
                break;
            }
            case TYPE_POLYGON: {
                Polygon iobject = (Polygon)object;
                List<Ring> rings = iobject.getRings();
                // Only the outer ring is used, since holes lie inside it and cannot widen the
                // bounds; the polygon must have at least one ring.
                Ring outerRing = rings.get(0);
                for (Position position : outerRing.getPositions()) {
                    builder.include(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                break;
            }
            case TYPE_LINE: {
                LineString iobject = (LineString)object;
                for (Position position : iobject.getPositions()) {
                    builder.include(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                break;
            }
            default: {
                Log.w(TAG, "getBounds: unsupported type '" + object.getType() + "'");
                break;
            }
        }
    }

    /**
     * Returns square meters for circles and polygons and 0 for points. For a line it returns the
     * path length in meters rather than an area, as computed by SphericalUtil.
     */
    @SuppressWarnings("unused")
    public static double getArea(GeoJSONObject object) {
        int type = getType(object);
        switch (type) {
            case TYPE_POINT: {
                return 0.0;
            }
            case TYPE_CIRCLE: {
                Point iobject = (Point)object;
                Position position = iobject.getPosition();
                double radiusMeters = position.getAltitude();
                // Flat-circle formula on the stored radius: a 10 m radius gives about 314.16
                // square meters.
                return Math.PI * radiusMeters * radiusMeters;
            }
            case TYPE_POLYGON: {
                Polygon iobject = (Polygon)object;
                Ring outerRing = iobject.getRings().get(0);
                List<LatLng> vertices = new ArrayList<>(outerRing.getPositions().size());
                for (Position position : outerRing.getPositions()) {
                    vertices.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                // The sign of the signed area depends on vertex winding order, so the absolute
                // value is taken to get the same result either way.
                return Math.abs(SphericalUtil.computeSignedArea(vertices));
            }
            case TYPE_LINE: {
                LineString iobject = (LineString)object;
                List<LatLng> vertices = new ArrayList<>(iobject.getPositions().size());
                for (Position position : iobject.getPositions()) {
                    vertices.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                return SphericalUtil.computeLength(vertices);
            }
            default: {
                Log.w(TAG, "getArea: unsupported type '" + object.getType() + "'");
                return 0.0;
            }
        }
    }

    // estimate the location of the label as the average of the shape's vertices. this is
    // cheap; __slowerButBetter__getLabelLocation() is more accurate, but expensive.
    public static LatLng getLabelLocation(GeoJSONObject object) {
        // Sums latitude and longitude over the point, the line's vertices or the outer ring's
        // vertices, then divides by the count. A line through (0,0), (0,2), (2,2) gives (0.667,
        // 1.333), and a circle uses its centre only.
        double latAve = 0.0;
        double lngAve = 0.0;
        int count = 0;
        int type = GeoJsonUtil.getType(object);
        switch (type) {
            case TYPE_POINT: {
                Point iobject = (Point)object;
                Position p = iobject.getPosition();
                latAve += p.getLatitude();
                lngAve += p.getLongitude();
                count++;
                break;
            }
            case TYPE_LINE: {
                LineString iobject = (LineString)object;
                for (Position p : iobject.getPositions()) {
                    latAve += p.getLatitude();
                    lngAve += p.getLongitude();
                    count++;
                }
                break;
            }
            case TYPE_POLYGON: {
                Polygon iobject = (Polygon)object;
                Ring outerRing = iobject.getRings().get(0);
                for (Position p : outerRing.getPositions()) {
                    latAve += p.getLatitude();
                    lngAve += p.getLongitude();
                    count++;
                }
                break;
            }
            case TYPE_CIRCLE: {
                Point iobject = (Point)object;
                Position p = iobject.getPosition();
                latAve += p.getLatitude();
                lngAve += p.getLongitude();
                count++;
                break;
            }
            default: {
                Log.w(TAG, "getLabelLocation: unsupported type '" + object.getType() + "'");
                break;
            }
        }
        latAve /= count;
        lngAve /= count;

        return new LatLng(latAve, lngAve);
    }

    /**
     * Points and circles return their position directly. Lines and polygons ask
     * GeoJsonLabelLocation for a position; when it returns null, they break out of the switch and
     * fall back to the centre of the shape's bounds. Unsupported types return null.
     */
    public static LatLng __slowerButBetter__getLabelLocation(GeoJSONObject object) {
        int type = GeoJsonUtil.getType(object);
        switch (type) {
            case TYPE_POINT: {
                Point iobject = (Point)object;
                Position p = iobject.getPosition();
                return new LatLng(p.getLatitude(), p.getLongitude());
            }
            case TYPE_LINE: {
                LineString iobject = (LineString)object;
                Position p = GeoJsonLabelLocation.getLabelLocation(iobject);
                if (p != null) {
                    return new LatLng(p.getLatitude(), p.getLongitude());
                }
                break;
            }
            case TYPE_POLYGON: {
                Polygon iobject = (Polygon)object;
                Position p = GeoJsonLabelLocation.getLabelLocation(iobject);
                if (p != null) {
                    return new LatLng(p.getLatitude(), p.getLongitude());
                }
                break;
            }
            case TYPE_CIRCLE: {
                Point iobject = (Point)object;
                Position p = iobject.getPosition();
                return new LatLng(p.getLatitude(), p.getLongitude());
            }
            default: {
                Log.w(TAG, "getLabelLocation: unsupported type '" + object.getType() + "'");
                return null;
            }
        }

        // default to center of bounds
        try {
            // LatLngBounds.Builder.build() throws IllegalStateException when nothing was included,
            // for example a line with no positions, and that case is turned into a null result
            // here.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            getBounds(object, builder);
            LatLngBounds bounds = builder.build();
            return bounds.getCenter();
        }
        catch (IllegalStateException e) {
            Log.w(TAG, "getLabelLocation: empty polygon");
            return null;
        }
    }

    /**
     * Removes only consecutive repeats, in place, comparing exact latitude and longitude and
     * ignoring altitude: [A, A, B, A] becomes [A, B, A]. The index advances only when nothing was
     * removed, so a run of any length collapses to one element. Lists of size 0 or 1 are left
     * alone.
     */
    public static void removeDuplicates(List<Position> positions) {
        int i = 0;
        while (i < positions.size() - 1) {
            Position current = positions.get(i);
            Position next = positions.get(i + 1);
            if (next.getLatitude() == current.getLatitude() &&
                next.getLongitude() == current.getLongitude()) {
                positions.remove(i);              // remove current and keep next
            } else {
                i++;
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
}
