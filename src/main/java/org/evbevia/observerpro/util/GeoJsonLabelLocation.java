/*
 * Computes anchor points for labels on GeoJSON lines and single-ring polygons, treating longitude
 * as x and latitude as y on a flat plane. For a line it sums the segment lengths, then walks the
 * segments again to the half-way distance and interpolates a point there. For a polygon it
 * triangulates the ring with poly2tri and scores candidate points by their summed squared distance
 * to every ring vertex. Triangle centroids are scored first, then the three edge midpoints of the
 * winning triangle. Unusable input yields null rather than an exception.
 */
package org.evbevia.observerpro.util;

import android.util.Log;

import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;
import org.poly2tri.triangulation.point.TPoint;

public class GeoJsonLabelLocation {
    private static final String TAG = GeoJsonLabelLocation.class.getSimpleName();
    /**
     * A ring with this many positions or more is rejected with null before any triangulation or
     * scoring is done.
     */
    private static final int MAX_POLYGON_SIZE = 20;

    /**
     * Planar distance in degrees, not ground distance; for example (0,0) to (3,4) gives 5. Callers
     * only compare and split these values, so the unit cancels out.
     */
    private static double getDistance(Position a, Position b) {
        double ax = a.getLongitude();
        double ay = a.getLatitude();
        double bx = b.getLongitude();
        double by = b.getLatitude();
        double dx = (bx - ax);
        double dy = (by - ay);
        // Faux Pythagorean
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Example with lng,lat points (0,0), (2,0), (2,2): the total length is 4 and the half is 2.
     * The first segment's length of 2 is not below 2, so the factor is 1 and the result is (2,0).
     */
    public static Position getLabelLocation(LineString lineString) {
        List<Position> positions = lineString.getPositions();
        int size = positions.size();

        if (size == 0) {
            Log.d(TAG, "getLabelLocation/Line: empty, aborting");
            return null;
        }

        Log.d(TAG, "getLabelLocation/Line: " + size + " points");

        double lineLength = 0.0;

        for (int i = 1; i < size; i++) {
            Position a = positions.get(i - 1);
            Position b = positions.get(i);
            double distance = getDistance(a, b);

            lineLength += distance;
        }

        // We want the middle of the line
        double halfLineLength = lineLength / 2.0;

        for (int i = 1; i < size; i++) {
            Position a = positions.get(i - 1);
            Position b = positions.get(i);
            double distance = getDistance(a, b);

            // Strict less-than means a midpoint falling exactly on a vertex is taken as the end of
            // the current segment rather than the start of the next one.
            if (distance < halfLineLength) {
                // Haven't reached it, yet
                halfLineLength -= distance;
            } else {
                // The middle lies on this segment
                // A line of identical positions has no length; its first position is the middle.
                double factor = distance > 0 ? (halfLineLength / distance) : 0;

                // Interpolate along this segment
                double ax = a.getLongitude();
                double ay = a.getLatitude();
                double bx = b.getLongitude();
                double by = b.getLatitude();
                double lng = ax + ((bx - ax) * factor);
                double lat = ay + ((by - ay) * factor);

                // Position takes latitude first, so the interpolated lat and lng are swapped back
                // into that order here.
                return new Position(lat, lng);
            }
        }

        // Reached for a single position, where neither loop has a segment to visit.
        return positions.get(0);
    }

    /**
     * Find a label location inside a simple polygon by triangulating it and
     * picking the triangle centroid or edge midpoint closest to all vertices.
     *
     * @param simplePolygon Polygon
     * @return Label location
     */
    public static Position getLabelLocation(Polygon simplePolygon) {
        List<Ring> rings = simplePolygon.getRings();

        // Polygons with holes, or with no ring at all, have a ring count other than one and are
        // not handled.
        if (rings.size() != 1) {
            Log.d(TAG, "getLabelLocation/Polygon: not a simple polygon, aborting");

            return null;
        }

        List<Position> positions = rings.get(0).getPositions();
        int size = positions.size();

        if (size == 0) {
            Log.d(TAG, "getLabelLocation/Polygon: empty, aborting");

            return null;
        }

        if (size >= MAX_POLYGON_SIZE) {
            Log.d(TAG, "getLabelLocation/Polygon: too large (" + size + "), aborting");

            return null;
        }

        try {
            List<PolygonPoint> polygonPoints = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                Position position = positions.get(i);
                double x = position.getLongitude();
                double y = position.getLatitude();

                polygonPoints.add(new PolygonPoint(x, y));
            }

            org.poly2tri.geometry.polygon.Polygon polygon =
                    new org.poly2tri.geometry.polygon.Polygon(polygonPoints);

            // Triangulation fills the polygon's triangle list in place; any failure it raises is
            // caught below.
            Poly2Tri.triangulate(polygon);

            List<DelaunayTriangle> triangles = polygon.getTriangles();

            if (triangles == null) {
                Log.d(TAG, "getLabelLocation/Polygon: no triangles, aborting");

                return null;
            }

            // Starting at Double.MAX_VALUE lets the first scored centroid always become the
            // current best.
            double sumSquaredDistanceFromSides = Double.MAX_VALUE;
            Position bestPoint = null;
            DelaunayTriangle bestTriangle = null;
            Iterator<DelaunayTriangle> iterator = triangles.iterator();

            // First pass: centroid
            while (iterator.hasNext()) {
                DelaunayTriangle delaunayTriangle = iterator.next();
                TPoint centroid = delaunayTriangle.centroid();

                // x,y is lng,lat
                Position point = new Position(centroid.getY(), centroid.getX());
                double sum = 0.0;

                for (int i = 0; i < size; i++) {
                    Position position = positions.get(i);
                    double distance = getDistance(point, position);

                    sum += distance * distance;
                }

                // Strict less-than keeps the earliest triangle when two centroids score equally.
                if (sum < sumSquaredDistanceFromSides) {
                    bestTriangle = delaunayTriangle;
                    sumSquaredDistanceFromSides = sum;
                    bestPoint = point;
                }
            }

            // Second pass: midpoint

            for (int i = 0; i < 3; i++) {
                TriangulationPoint a = bestTriangle.points[i];
                TriangulationPoint b = bestTriangle.points[(i + 1) % 3];
                double x = (a.getX() + b.getX()) / 2.0;
                double y = (a.getY() + b.getY()) / 2.0;
                // x, y is lng, lat
                Position point = new Position(y, x);
                double sum = 0.0;

                for (int j = 0; j < size; j++) {
                    Position position = positions.get(j);
                    double distance = getDistance(point, position);

                    sum += distance * distance;
                }

                if (sum < sumSquaredDistanceFromSides) {
                    sumSquaredDistanceFromSides = sum;
                    bestPoint = point;
                }
            }

            return bestPoint;
        } catch (Exception | StackOverflowError e) {
            Log.w(TAG, "getLabelLocation/Polygon: " + e.toString() + ", aborting");

            return null;
        }
    }
}
