/*
 * Wraps one GeoJSON geometry (a point, a line, a polygon's outer ring, or a circle kept as a point
 * whose altitude holds the radius in meters) with a color and fill flag. It draws that geometry as
 * a single Google Maps marker, polyline, circle or polygon. convertToMovablePoints swaps the
 * geometry's positions for MovablePosition handles. Moving, adding or removing handles edits the
 * GeoJSON object in place and calls invalidate, which pushes the new coordinates to the map object
 * held in mMapState. addToMap must run before edits show on the map, and it can only run again
 * after removeFromMap.
 */
package org.evbevia.observerpro.util;

import android.graphics.Color;
import android.util.Log;

import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

public final class GeoJsonMapDrawable {
    private static final String TAG = GeoJsonMapDrawable.class.getSimpleName();

    private final GeoJSONObject mGeoJsonObject;
    private final int mColor;
    private final boolean mFilled;
    /**
     * The Marker, Polyline, Circle or Polygon returned by the map for this geometry's type, or
     * null while nothing is drawn; addToMap, removeFromMap and invalidate all branch on whether it
     * is null.
     */
    private Object mMapState = null;

    public GeoJsonMapDrawable(GeoJSONObject geoJsonObject, int color, boolean filled) {
        mGeoJsonObject = geoJsonObject;
        mColor = color;
        mFilled = filled;
        // Cleans the geometry once, in place, on the object the caller passed in: lines and
        // polygon outer rings go through GeoJsonUtil.removeDuplicates, while points and circles
        // are left as given.
        switch (GeoJsonUtil.getType(mGeoJsonObject)) {
            case GeoJsonUtil.TYPE_LINE:
                GeoJsonUtil.removeDuplicates(((LineString) mGeoJsonObject).getPositions());
                break;
            case GeoJsonUtil.TYPE_POLYGON:
                final Polygon polygon = (Polygon) mGeoJsonObject;
                GeoJsonUtil.removeDuplicates(polygon.getRings().get(0).getPositions());
                // Only the outer ring is kept.
                while (polygon.getRings().size() > 1) {
                    polygon.getRings().remove(1);
                }
                break;
        }
    }
    
    /**
     * Converts positions to LatLngs and skips any point whose latitude and longitude exactly equal
     * the last one kept, so [(1,1),(1,1),(2,2),(1,1)] becomes [(1,1),(2,2),(1,1)]; altitude is
     * dropped and the input list is not changed.
     */
    private static List<LatLng> getUsableLatLngs(List<Position> positions) {
        List<LatLng> points = new ArrayList<LatLng>(positions.size());
        for (int i = 0; i < positions.size(); ++i) {
            final Position position = positions.get(i);
            final LatLng point = new LatLng(position.getLatitude(), position.getLongitude());
            // The i <= 0 test always keeps the first point, so the list has an element to compare
            // against before the last-point lookup runs.
            if (i <= 0 || points.get(points.size() - 1).latitude != point.latitude
                    || points.get(points.size() - 1).longitude != point.longitude) {
                points.add(point);
            }
        }
        return points;
    }
    
    /**
     * Valid only when the geometry is a Point, since the cast throws ClassCastException otherwise;
     * the altitude read here is the radius that MovableCircleCenterPosition.updateRadius writes.
     */
    public double getCircleRadius() {
    	final Point point = (Point) mGeoJsonObject;
    	return point.getPosition().getAltitude();
    }
    
    public GeoJSONObject getGeoJsonObject() {
        return mGeoJsonObject;
    }
    
    public int getColor() {
        return mColor;
    }
    
    public boolean getFilled() {
        return mFilled;
    }
    
    /**
     * A non-static inner class, so each handle belongs to one drawable and its invalidate call
     * redraws that drawable's map object.
     */
    public class MovablePosition extends Position {
        
        private MovablePosition(LatLng position) {
            super(position.latitude, position.longitude);
        }
        
        /**
         * Copies the altitude as well as the coordinates, so wrapping a circle's center keeps its
         * radius.
         */
        private MovablePosition(Position position) {
            super(position.getLatitude(), position.getLongitude());
            if (position.hasAltitude()) {
                setAltitude(position.getAltitude());
            }
        }
        
        /**
         * Writes the new coordinates straight into the stored geometry, because
         * convertToMovablePoints put this object into it, then refreshes the map object if one is
         * drawn.
         */
        public void move(LatLng position) {
        	super.setLatitude(position.latitude);
            super.setLongitude(position.longitude);
            invalidate();
        }
    }
    
    /**
     * Appends a new handle to the end of a line, or to the end of a polygon's outer ring, and
     * redraws. Points and circles have a fixed number of handles, so they throw
     * UnsupportedOperationException.
     */
    public MovablePosition addMovablePoint(LatLng position) {
        final MovablePosition movablePosition = new MovablePosition(position);
        switch (GeoJsonUtil.getType(mGeoJsonObject)) {
            case GeoJsonUtil.TYPE_POINT:
                throw new UnsupportedOperationException();
            case GeoJsonUtil.TYPE_LINE:
                ((LineString) mGeoJsonObject).addPosition(movablePosition);
                break;
            case GeoJsonUtil.TYPE_CIRCLE:
                throw new UnsupportedOperationException();
            case GeoJsonUtil.TYPE_POLYGON:
                ((Polygon) mGeoJsonObject).getRings().get(0).addPosition(movablePosition);
                break;
            // An unknown type returns null without redrawing, so callers must handle a null
            // handle.
            default:
                Log.w(TAG, "addMovablePosition: unsupported type '" + mGeoJsonObject.getType());
                return null;
        }
        invalidate();
        return movablePosition;
    }
    
    /**
     * Removes the handle from the line or outer ring and redraws. Points and circles throw, and an
     * unknown type only logs but still reaches invalidate.
     */
    public void removeMovablePoint(MovablePosition position) {
        switch (GeoJsonUtil.getType(mGeoJsonObject)) {
            case GeoJsonUtil.TYPE_POINT:
                throw new UnsupportedOperationException();
            case GeoJsonUtil.TYPE_LINE:
                ((LineString) mGeoJsonObject).removePosition(position);
                break;
            case GeoJsonUtil.TYPE_CIRCLE:
                throw new UnsupportedOperationException();
            case GeoJsonUtil.TYPE_POLYGON:
                ((Polygon) mGeoJsonObject).getRings().get(0).removePosition(position);
                break;
            default:
                Log.w(TAG, "removeMovablePosition: unsupported type '" + mGeoJsonObject.getType());
                break;
        }
        invalidate();
    }
    
    /**
     * Points and circles always count as a single point; a line or polygon counts only when it
     * holds exactly one position, as it does after its first addMovablePoint.
     */
    public boolean isSinglePoint() {
        switch (GeoJsonUtil.getType(mGeoJsonObject)) {
            case GeoJsonUtil.TYPE_POINT:
                return true;
            case GeoJsonUtil.TYPE_LINE:
                return (((LineString) mGeoJsonObject).getPositions().size() == 1);
            case GeoJsonUtil.TYPE_CIRCLE:
                return true;
            case GeoJsonUtil.TYPE_POLYGON:
                return (((Polygon) mGeoJsonObject).getRings().get(0).getPositions().size() == 1);
            default:
                Log.w(TAG, "isSinglePoint: unsupported type '" + mGeoJsonObject.getType());
                return false;
        }
    }
    
    /**
     * The handle on a circle's rim. Its distance from the center defines the radius, and it is not
     * stored in the geometry itself.
     */
    public class MovableCircleEdgePosition extends MovablePosition {
        
        private final MovableCircleCenterPosition mCenterPosition;
        
        public MovableCircleEdgePosition(MovableCircleCenterPosition centerPosition, LatLng position) {
            super(position);
            mCenterPosition = centerPosition;
        }
        
        @Override
        public void move(LatLng position) {
            // Order matters here: super.move updates this position and redraws with the old
            // radius, updateRadius then measures the new distance into the center's altitude, and
            // the second invalidate shows the new radius.
            super.move(position);
            mCenterPosition.updateRadius();
            invalidate();
        }
    }
    
    /**
     * The handle for a circle's center. It becomes the Point's position and owns the matching edge
     * handle.
     */
    public class MovableCircleCenterPosition extends MovablePosition {
        
        private final MovableCircleEdgePosition mEdgePosition;

        /**
         * Runs before convertToMovablePoints calls setPosition, so mGeoJsonObject still holds the
         * original position here. With a 100 m radius, the edge is placed 100 m north of the
         * center, about 0.0009 degrees of latitude.
         */
        private MovableCircleCenterPosition(Position position) {
            super(position);
            
            final Point point = (Point) mGeoJsonObject;
        	final Position positionPoint = point.getPosition();
        	final LatLng center = new LatLng(positionPoint.getLatitude(), positionPoint.getLongitude());
        	
        	// The edge handle sits due north of the center, at the radius stored as altitude.
        	final LatLng edgePosition = SphericalUtil.computeOffset(center, positionPoint.getAltitude(), 0.0);
            mEdgePosition = new MovableCircleEdgePosition(this, edgePosition);
        }
        
        /**
         * Moving the center leaves the edge handle where it is, so the radius becomes the distance
         * from the new center to the unmoved edge instead of staying the same.
         */
        @Override
        public void move(LatLng position) {
        	super.setLatitude(position.latitude);
            super.setLongitude(position.longitude);
            updateRadius();
            invalidate();
        }
        
        /**
         * Reads the center from the Point, which after convertToMovablePoints is this object, and
         * stores the spherical distance in meters to the edge as its altitude. For example,
         * dragging the edge from 100 m to 200 m north of the center sets the radius to about 200.
         */
        public void updateRadius() {
            final Point point = (Point) mGeoJsonObject;
        	final Position positionPoint = point.getPosition();
        	final LatLng center = new LatLng(positionPoint.getLatitude(), positionPoint.getLongitude());
        	
	        final double radius = SphericalUtil.computeDistanceBetween(center,
	        		new LatLng(mEdgePosition.getLatitude(), mEdgePosition.getLongitude()));
        	setAltitude(radius);
        }
        
        public MovablePosition getEdgePosition() {
            return mEdgePosition;
        }
    }
    
    /**
     * Replaces each stored position with a MovablePosition in place and returns the handles in
     * geometry order; a circle yields two, the center then the edge. Each call builds new
     * wrappers, so handles from an earlier call are no longer part of the geometry.
     */
    public List<MovablePosition> convertToMovablePoints() {
        final List<MovablePosition> movablePoints = new ArrayList<MovablePosition>();
        switch (GeoJsonUtil.getType(mGeoJsonObject)) {
            case GeoJsonUtil.TYPE_POINT: {
                final Point point = (Point) mGeoJsonObject;
                final Position position = point.getPosition();
                final MovablePosition movablePosition = new MovablePosition(position);
                point.setPosition(movablePosition);
                movablePoints.add(movablePosition);
                break;
            }
            case GeoJsonUtil.TYPE_LINE: {
                final LineString lineString = (LineString) mGeoJsonObject;
                final List<Position> positions = lineString.getPositions();
                for (int i = 0; i < positions.size(); ++i) {
                    final Position position = positions.get(i);
                    final MovablePosition movablePosition = new MovablePosition(position);
                    positions.set(i, movablePosition);
                    movablePoints.add(movablePosition);
                }
                break;
            }
            case GeoJsonUtil.TYPE_CIRCLE: {
                final Point circle = (Point) mGeoJsonObject;
                final Position position = circle.getPosition();
                final MovableCircleCenterPosition movablePosition = new MovableCircleCenterPosition(position);
                circle.setPosition(movablePosition);
                movablePoints.add(movablePosition);
                movablePoints.add(movablePosition.getEdgePosition());
                break;
            }
            case GeoJsonUtil.TYPE_POLYGON: {
                final Polygon polygon = (Polygon) mGeoJsonObject;
                final List<Position> positions = polygon.getRings().get(0).getPositions();
                for (int i = 0; i < positions.size(); ++i) {
                    final Position position = positions.get(i);
                    final MovablePosition movablePosition = new MovablePosition(position);
                    positions.set(i, movablePosition);
                    movablePoints.add(movablePosition);
                }
                break;
            }
            default:
                Log.w(TAG, "addMovablePosition: unsupported type '" + mGeoJsonObject.getType());
                break;
        }
        return movablePoints;
    }
    
    /**
     * Throws IllegalStateException if this drawable is already on a map, so each drawable has at
     * most one map object at a time.
     */
    public void addToMap(GoogleMap map, int zIndex, MarkerUtil markerUtil) {
        if (mMapState != null) {
            throw new IllegalStateException();
        }
        switch (GeoJsonUtil.getType(mGeoJsonObject)) {
            case GeoJsonUtil.TYPE_POINT: {
                final Position position = ((Point) mGeoJsonObject).getPosition();
                final LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                // The icon is centered on the position by the 0.5 anchor, and the zIndex argument
                // is applied to the line, circle and polygon but not to this marker.
                final MarkerOptions markerOptions = new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .icon(markerUtil.getMarker(mColor))
                    .position(latLng);
                mMapState = map.addMarker(markerOptions);
                break;
            }
            case GeoJsonUtil.TYPE_LINE: {
                final List<LatLng> points = getUsableLatLngs(((LineString) mGeoJsonObject).getPositions());
                // Pads by repeating the last point so the polyline gets at least two points; a
                // line whose positions are all (1,1) is drawn as [(1,1),(1,1)].
                while (points.size() < 2) {
                    points.add(points.get(points.size() - 1));
                }
                final PolylineOptions polylineOptions = new PolylineOptions()
                    .zIndex(zIndex)
                    .color(mColor)
                    .addAll(points);
                mMapState = map.addPolyline(polylineOptions);
                break;
            }
            case GeoJsonUtil.TYPE_CIRCLE: {
            	final Point point = (Point) mGeoJsonObject;
            	final Position positionPoint = point.getPosition();
            	final LatLng center = new LatLng(positionPoint.getLatitude(), positionPoint.getLongitude());
            	
            	final double radius = positionPoint.getAltitude();
                final CircleOptions circleOptions = new CircleOptions()
                    .zIndex(zIndex)
                    .strokeColor(mColor)
                    .fillColor(mFilled ? ColorUtil.addColorTransparency(mColor) : Color.TRANSPARENT)
                    .center(center)
                    .radius(radius);
                mMapState = map.addCircle(circleOptions);
                break;
            }
            case GeoJsonUtil.TYPE_POLYGON: {
            	final List<LatLng> points = getUsableLatLngs(((Polygon) mGeoJsonObject).getRings().get(0).getPositions());
                // Same padding up to three points, so two distinct points A and B become [A,B,B].
                while (points.size() < 3) {
                    points.add(points.get(points.size() - 1));
                }
                // If building the polygon throws, mMapState stays null; later invalidate and
                // removeFromMap calls then do nothing, and addToMap may be tried again.
                try {
                	final PolygonOptions polygonOptions = new PolygonOptions()
                    .zIndex(zIndex)
                    .strokeColor(mColor)
                    .fillColor(mFilled ? ColorUtil.addColorTransparency(mColor) : Color.TRANSPARENT)
                    .addAll(points);
                	mMapState = map.addPolygon(polygonOptions);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // The polygon is left undrawn.
                }
                break;
            }
            // An unsupported type leaves mMapState null, so nothing is drawn and the drawable
            // counts as not added.
            default:
                Log.w(TAG, "addToMap: unsupported type '" + mGeoJsonObject.getType());
                break;
        }
    }
    
    /**
     * Does nothing if the drawable is not on a map. The cast relies on GeoJsonUtil.getType giving
     * the same type as when addToMap stored the object.
     */
    public void removeFromMap() {
        if (mMapState == null) {
            return;
        }
        switch (GeoJsonUtil.getType(mGeoJsonObject)) {
            case GeoJsonUtil.TYPE_POINT: {
                ((com.google.android.gms.maps.model.Marker) mMapState).remove();
                break;
            }
            case GeoJsonUtil.TYPE_LINE: {
                ((Polyline) mMapState).remove();
                break;
            }
            case GeoJsonUtil.TYPE_CIRCLE: {
                ((com.google.android.gms.maps.model.Circle) mMapState).remove();
                break;
            }
            case GeoJsonUtil.TYPE_POLYGON: {
            	((com.google.android.gms.maps.model.Polygon) mMapState).remove();
                break;
            }
            default:
                Log.w(TAG, "addToMap: unsupported type '" + mGeoJsonObject.getType());
                break;
        }
        // Clearing the state is what allows a later addToMap call without an
        // IllegalStateException.
        mMapState = null;
    }
    
    /**
     * Pushes the geometry's current coordinates and radius onto the existing map object instead of
     * recreating it; the handle edits call it after every change, and it does nothing while the
     * drawable is off the map.
     */
    private void invalidate() {
        if (mMapState == null) {
            return;
        }
        switch (GeoJsonUtil.getType(mGeoJsonObject)) {
            case GeoJsonUtil.TYPE_POINT: {
                final Position position = ((Point) mGeoJsonObject).getPosition();
                final LatLng point = new LatLng(position.getLatitude(), position.getLongitude());
                final com.google.android.gms.maps.model.Marker marker = (com.google.android.gms.maps.model.Marker) mMapState;
                marker.setPosition(point);
                break;
            }
            case GeoJsonUtil.TYPE_LINE: {
                final List<LatLng> points = getUsableLatLngs(((LineString) mGeoJsonObject).getPositions());
                // Pads the same way as addToMap, so a line or polygon edited down to one distinct
                // point keeps a valid point count on the map.
                while (points.size() < 2) {
                    points.add(points.get(points.size() - 1));
                }
                final Polyline polyline = (Polyline) mMapState;
                polyline.setPoints(points);
                break;
            }
            case GeoJsonUtil.TYPE_CIRCLE: {
            	final Point point = (Point) mGeoJsonObject;
            	final Position positionPoint = point.getPosition();
            	final LatLng center = new LatLng(positionPoint.getLatitude(), positionPoint.getLongitude());
            	
            	final double radius = positionPoint.getAltitude();
            	final com.google.android.gms.maps.model.Circle circle = (com.google.android.gms.maps.model.Circle) mMapState;
            	circle.setCenter(center);
            	circle.setRadius(radius);
                break;
            }
            case GeoJsonUtil.TYPE_POLYGON: {
            	final List<LatLng> points = getUsableLatLngs(((Polygon) mGeoJsonObject).getRings().get(0).getPositions());
                while (points.size() < 3) {
                    points.add(points.get(points.size() - 1));
                }
                final com.google.android.gms.maps.model.Polygon polygon = (com.google.android.gms.maps.model.Polygon) mMapState;
                polygon.setPoints(points);
                break;
            }
            default:
                Log.w(TAG, "addToMap: invalidate type '" + mGeoJsonObject.getType());
                break;
        }
    }
}
