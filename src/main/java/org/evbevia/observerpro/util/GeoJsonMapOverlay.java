/*
 * Manages a set of GeoJSON shapes drawn on a GoogleMap and, when mutable, lets the user edit them
 * through draggable vertex markers, a shape-type spinner and an add-point button. Shapes enter
 * through add/addAll as JSON, are split into simple geometries, and each becomes a
 * GeoJsonMapDrawable kept in insertion order; the last one is the shape that map long-clicks
 * extend. Each editable vertex gets a marker that is tracked both in an ordered list and in a
 * marker-to-position map, and the two are kept in step. The map's long-click, marker-click and
 * marker-drag callbacks route back into these structures, and every public mutating call must run
 * on the main thread.
 */
package org.evbevia.observerpro.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evbevia.observerpro.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonMapOverlay implements GoogleMap.OnMapLongClickListener,
GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener {
    /**
     * Used as the log tag; each log line also carries mLabel so several overlays on one map can be
     * told apart.
     */
    private static final String TAG = GeoJsonMapOverlay.class.getSimpleName();
    private final Context mContext;
    private final GoogleMap mMap;
    private final MarkerUtil mMarkerUtil;

    private String mLabel;
    /**
     * Starts as red but is replaced in the constructor by the app's map polygon color resource.
     */
    private int mDefaultColor = Color.RED;
    private boolean mDefaultFilled = true;
    /**
     * Only when true do added shapes get draggable vertex markers and do long-clicks add vertices.
     */
    private boolean mMutable = false;
    /**
     * Applied to drawables and markers when they are created, so changing it later affects only
     * shapes added afterwards.
     */
    private int mZIndex = 2;
    private boolean mAllowCircle = false;

    /**
     * Null until setCurrentLocation is called; while null the spinner and add-point button stay
     * disabled and onNewShape aborts.
     */
    private LatLng mCurrentLocation = null;
    /**
     * Visible map size in meters, used only to pick a starting circle radius; both stay 0 until
     * setVisibleMeters is called.
     */
    private double mVisibleWidthMeters = 0, mVisibleHeightMeters = 0;

    /**
     * Insertion order matters: the last element is the shape that long-clicks and the add-point
     * button extend.
     */
    private final List<GeoJsonMapDrawable> mGeoJsonDrawables = new ArrayList<>();

    Spinner mSpinnerShapeType = null;
    /**
     * Starts at 0 so the spinner's first callback for its initial item does not create a shape.
     */
    int mSpinnerShapeTypeLastSelection = 0;

    Button mButtonAddPoint = null;

    /**
     * Every vertex marker in creation order across all drawables; updateMarkers colors by position
     * in this list, and mLinkedPositions must hold exactly the same markers.
     */
    private final List<Marker> mMarkers = new ArrayList<>();
    /**
     * Ties a vertex marker to the drawable and movable vertex it controls, plus a drag offset set
     * when a drag starts.
     */
    private static class LinkedPosition {
        final GeoJsonMapDrawable mDrawable;
        final GeoJsonMapDrawable.MovablePosition mMovablePosition;
        final Marker mLinkedMarker;
        /**
         * Offset between this vertex and the one belonging to mLinkedMarker, measured at drag
         * start and subtracted from the marker position while dragging.
         */
        double mDeltaLat, mDeltaLng;

        LinkedPosition(GeoJsonMapDrawable drawable, GeoJsonMapDrawable.MovablePosition movablePosition,
                       Marker linkedMarker) {
            mDrawable = drawable;
            mMovablePosition = movablePosition;
            mLinkedMarker = linkedMarker;
        }
    }
    /**
     * Reused across drag events so the radius text updates in place instead of queueing a new
     * toast per move.
     */
    private Toast mToast = null;

    private final Map<Marker, LinkedPosition> mLinkedPositions = new HashMap<>();

    /**
     * Builds the marker icon helper and replaces the default color with the app resource before
     * the map is used.
     */
    public GeoJsonMapOverlay(Context context, GoogleMap map) {
        mContext = context;
        mMap = map;
        mMarkerUtil = new MarkerUtil(context);

        mDefaultColor = ContextCompat.getColor(context, R.color.map_polygon_color);

        // Initializes the Maps SDK so marker icon descriptors can be created even if the map view
        // has not done so yet.
        MapsInitializer.initialize(mContext);
    }

    /**
     * Creates a centered, draggable marker at the vertex, colored with the drawable's color minus
     * its alpha so it stays visible on translucent fills; the new LinkedPosition links to its own
     * marker.
     */
    private void addLinkedPosition(GeoJsonMapDrawable drawable, GeoJsonMapDrawable.MovablePosition mp)
    {
        int baseColor = ColorUtil.removeColorTransparency(drawable.getColor());
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(mp.getLatitude(), mp.getLongitude()))
                .anchor(0.5F, 0.5F)
                .icon(mMarkerUtil.getMarker(baseColor))
                .zIndex(mZIndex)
                .draggable(true));
        mLinkedPositions.put(marker, new LinkedPosition(drawable, mp, marker));
        mMarkers.add(marker);
    }

    /**
     * Drops the marker from both tracking structures before removing it from the map, keeping list
     * and map consistent.
     */
    private void removeLinkedPosition(Marker marker)
    {
        mLinkedPositions.remove(marker);
        mMarkers.remove(marker);
        marker.remove();
    }

    /**
     * Walks the list backwards because removeLinkedPosition deletes from mMarkers, which would
     * shift later indices in a forward loop.
     */
    private void removeLinkedPositions(GeoJsonMapDrawable drawable)
    {
        for (int i = mMarkers.size()-1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (!mLinkedPositions.containsKey(marker)) continue;
            LinkedPosition lp = mLinkedPositions.get(marker);
            // Compares by identity, so only markers created for this exact drawable instance are
            // removed.
            if (lp.mDrawable != drawable) continue;
            removeLinkedPosition(marker);

        }
    }

    /**
     * Throws when called off the main thread, since map objects and views may only be touched from
     * the UI thread.
     */
    private static void assertUiThread() {
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("not UI thread");
        }
    }

    /**
     * Older stored shapes use a "points" array instead of GeoJSON; its mere presence decides the
     * format.
     */
    public static boolean isOldStyleJson(JSONObject json)
    {
        return json.has("points");
    }

    /**
     * Reads each entry as [longitude, latitude]: an empty array returns null, one entry becomes a
     * Point, and two or more become a Polygon whose single ring keeps the points in their stored
     * order.
     */
    public static JSONObject convertOldStyleJson(JSONObject json) throws JSONException
    {
        // Callers should check isOldStyleJson first; any object without "points" is rejected here.
        if(!json.has("points")) throw new IllegalArgumentException("not old style json");
        JSONArray points = json.getJSONArray("points");
        if(points.length() == 0) {
            return null;
        }
        if(points.length() == 1) {
            JSONArray coords = points.getJSONArray(0);
            double lng = coords.getDouble(0);
            double lat = coords.getDouble(1);
            return new Point(lat, lng).toJSON();
        }
        Ring ring = new Ring();
        for(int i = 0; i < points.length(); ++i) {
            JSONArray coords = points.getJSONArray(i);
            double lng = coords.getDouble(0);
            double lat = coords.getDouble(1);
            ring.addPosition(new Position(lat, lng));
        }
        return new Polygon(ring).toJSON();
    }

    /**
     * Radii under 10 m keep one decimal, others are rounded to whole meters; for example 7.34
     * gives "7.3" and 12.6 gives "13".
     */
    public static String formatRadius(double radius)
    {
        if(radius < 10) {
            return new DecimalFormat("0.0").format(radius);
        }
        return Integer.toString((int)Math.round(radius));
    }

    /**
     * Replaces everything in the overlay with one new empty or one-vertex shape at the current
     * location, chosen by matching the spinner text against the localized shape names without
     * regard to case.
     */
    private void onNewShape(String type, boolean withPosition)
    {
        Log.d(TAG, "onNewShape '" + type + "'");
        if(type == null) throw new IllegalArgumentException("null type");
        assertUiThread();
        // Clears before checking the location, so even an aborted call leaves the overlay empty.
        clear();
        if(mCurrentLocation == null) {
            Log.w(TAG, "onNewShape: no current location, aborting");
            return;
        }
        Position position = new Position(mCurrentLocation.latitude, mCurrentLocation.longitude);
        GeoJSONObject geoJson;
        // Choosing "none" just leaves the overlay cleared with no new shape.
        if(type.equalsIgnoreCase(mContext.getString(R.string.shape_none))) {
            geoJson = null;
        } else if(type.equalsIgnoreCase(mContext.getString(R.string.shape_point))) {
            geoJson = new Point();
            if(withPosition) {
                ((Point)geoJson).setPosition(position);
            }
        } else if(type.equalsIgnoreCase(mContext.getString(R.string.shape_line))) {
            geoJson = new LineString();
            if(withPosition) {
                ((LineString)geoJson).addPosition(position);
            }
        } else if(type.equalsIgnoreCase(mContext.getString(R.string.shape_polygon))) {
            Ring ring = new Ring();
            if(withPosition) {
                ring.addPosition(position);
            }
            geoJson = new Polygon(ring);
        } else if(type.equalsIgnoreCase(mContext.getString(R.string.shape_circle))) {
            // the circle radius is carried in the altitude
            position.setAltitude(Math.min(mVisibleWidthMeters, mVisibleHeightMeters) * 0.25);
            geoJson = new Point(position);
            ((Point)geoJson).setPosition(position);
            // Fails loudly, with the JSON text in the message, if the built point is not
            // recognized as a circle, since later code relies on that type.
            if(GeoJsonUtil.getType(geoJson) != GeoJsonUtil.TYPE_CIRCLE) {
                try {
                    throw new IllegalStateException(geoJson.toJSON().toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            throw new IllegalArgumentException("unknown type '" + type + "'");
        }

        if(geoJson != null) {
            try {
                // Goes through add(JSONObject) so the new shape gets the default color and, when
                // mutable, its vertex markers.
                add(geoJson.toJSON());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        updateButtons();
    }

    /**
     * Binds the spinner and add-point button inside the given view; setAllowCircle must be called
     * before this because the spinner's item list is fixed here.
     */
    public GeoJsonMapOverlay attachButtons(View view) {
        assertUiThread();
        final int typesRes = mAllowCircle ? R.array.shapeTypes : R.array.shapeTypesNOCIRCLE;

        mSpinnerShapeType = view.findViewById(R.id.spinnerShapeType);
        final ArrayAdapter<CharSequence> shapeTypes = ArrayAdapter.createFromResource(mContext, typesRes, android.R.layout.simple_spinner_item);
        shapeTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerShapeType.setAdapter(shapeTypes);
        mSpinnerShapeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String type = shapeTypes.getItem(position).toString();
                Log.d(TAG, "attachButtons.mSpinnerTypeShape.onItemSelected " + position + ": " + type);
                // Reselecting the current item does nothing, so an unchanged spinner never wipes
                // the user's shape.
                if(position == mSpinnerShapeTypeLastSelection) return;
                mSpinnerShapeTypeLastSelection = position;
                onNewShape(type, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mButtonAddPoint = view.findViewById(R.id.button_addPoint);
        mButtonAddPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick add point");
                if(mCurrentLocation != null) {
                    // Adds a vertex at the user's position through the same path as a map
                    // long-click, so the mutable and shape-type checks apply equally.
                    onMapLongClick(mCurrentLocation);
                }
            }
        });

        updateButtons();
        return this;
    }

    /**
     * Both controls are optional; each is updated only if attachButtons has bound it.
     */
    private void updateButtons() {
        if(mSpinnerShapeType != null) {
            mSpinnerShapeType.setEnabled(mCurrentLocation != null);
        }
        if(mButtonAddPoint != null) {
            GeoJsonMapDrawable drawable = mGeoJsonDrawables.isEmpty() ?
                    null : mGeoJsonDrawables.get(mGeoJsonDrawables.size()-1);
            int type = drawable != null ? GeoJsonUtil.getType(drawable.getGeoJsonObject()) : GeoJsonUtil.TYPE_UNKNOWN;
            // only lines and polygons take extra vertices
            boolean canAddVertex = (type == GeoJsonUtil.TYPE_LINE ||
                    type == GeoJsonUtil.TYPE_POLYGON);
            mButtonAddPoint.setEnabled((mCurrentLocation != null) && canAddVertex);
        }
    }

    /**
     * Accepts either a bare geometry or an object with a "geometry" member, which is unwrapped
     * first; multi-part geometries are split into simple parts and each part becomes its own
     * drawable with the given color and the current fill setting.
     */
    public GeoJsonMapOverlay add(JSONObject geometryJson, int color) throws JSONException {
        if(geometryJson == null) throw new IllegalArgumentException("null json object");
        assertUiThread();

        if(geometryJson.has("geometry")) {
            geometryJson = geometryJson.getJSONObject("geometry");
        }
        GeoJSONObject geoJSON = GeoJSON.parse(geometryJson);

        List<GeoJSONObject> simpleTypes = GeoJsonUtil.extractSimpleTypes(geoJSON);
        for(int i = 0; i < simpleTypes.size(); ++i) {
            GeoJSONObject simple = simpleTypes.get(i);
            GeoJsonMapDrawable drawable = new GeoJsonMapDrawable(simple, color, mDefaultFilled);
            drawable.addToMap(mMap, mZIndex, mMarkerUtil);
            mGeoJsonDrawables.add(drawable);

            // The mutable flag is read at add time, so shapes added while not mutable never get
            // vertex markers later.
            if(mMutable) {
                List<GeoJsonMapDrawable.MovablePosition> moves = drawable.convertToMovablePoints();
                for(GeoJsonMapDrawable.MovablePosition mp : moves) {
                    addLinkedPosition(drawable, mp);
                }
            }
        }
        return this;
    }

    /**
     * Takes the color from a "color" member when present, parsed by Color.parseColor, e.g.
     * "#FF0000"; unparseable values are logged and the default color is used.
     */
    public GeoJsonMapOverlay add(JSONObject geometryJson) throws JSONException {
        int color = mDefaultColor;
        if(geometryJson.has("color")) {
            String colorString = geometryJson.getString("color");
            // colors that can't be parsed fall back to the default color
            try {
                color = Color.parseColor(colorString);
            } catch(IllegalArgumentException e) {
                Log.w(TAG, e.toString(), e);
            }
        }
        return add(geometryJson, color);
    }

    /**
     * Every object in the array gets the same color, ignoring any "color" member it carries.
     */
    public GeoJsonMapOverlay addAll(JSONArray geometries, int color) throws JSONException
    {
        Log.d(TAG, "addAll [" + mLabel + "]: " + geometries.length() + " objects");
        for(int i = 0; i < geometries.length(); ++i) {
            JSONObject geometryJson = geometries.getJSONObject(i);
            add(geometryJson, color);
        }
        return this;
    }

    /**
     * Each object may carry its own "color" member; ones without it get the default color.
     */
    public GeoJsonMapOverlay addAll(JSONArray geometries) throws JSONException
    {
        Log.d(TAG, "addAll [" + mLabel + "]: " + geometries.length() + " objects");
        for(int i = 0; i < geometries.length(); ++i) {
            JSONObject geometryJson = geometries.getJSONObject(i);
            add(geometryJson);
        }
        return this;
    }

    /**
     * Returns one GeoJSON object per drawable, in the order they were added.
     */
    public JSONArray getAll() throws JSONException {
        Log.d(TAG, "getAll [" + mLabel + "]: " + mGeoJsonDrawables.size() + " objects");
        assertUiThread();
        JSONArray array = new JSONArray();
        for(GeoJsonMapDrawable drawable : mGeoJsonDrawables) {
            array.put(drawable.getGeoJsonObject().toJSON());
        }
        return array;
    }

    /**
     * Stores the shapes as a JSON array string under the key; restoreInstanceState must be given
     * the same key.
     */
    public void saveInstanceState(Bundle outState, String key)
    {
        assertUiThread();
        String json;
        try {
            json = getAll().toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        outState.putString(key, json);
    }

    /**
     * Adds the saved shapes on top of whatever the overlay already holds, going through
     * add(JSONObject) so each shape uses its "color" member or the default color.
     */
    public void restoreInstanceState(Bundle savedInstanceState, String key)
    {
        assertUiThread();
        String json = savedInstanceState.getString(key);
        try {
            addAll(new JSONArray(json));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getLabel() {
        return mLabel;
    }

    public GeoJsonMapOverlay setLabel(String label) {
        mLabel = label;
        return this;
    }

    public int getDefaultColor() {
        return mDefaultColor;
    }

    /**
     * Fully transparent (value 0) is rejected; the new color and fill apply to shapes added later
     * and to marker icons recolored by updateMarkers, while drawn shapes keep theirs.
     */
    public GeoJsonMapOverlay setDefaultColor(int color, boolean shapesFilled) {
        if (color == Color.TRANSPARENT) throw new IllegalArgumentException("setDefaultColor: no color");
        mDefaultColor = color;
        mDefaultFilled = shapesFilled;
        return this;
    }

    public boolean getMutable() {
        return mMutable;
    }

    public GeoJsonMapOverlay setMutable(boolean mutable) {
        if(mutable != mMutable) {
            mMutable = mutable;
            //TODO: update movable points
        }
        return this;
    }

    public boolean getAllowCircle() {
        return mAllowCircle;
    }

    /**
     * Throws once the spinner is bound, because the circle option only takes effect when
     * attachButtons picks the item array.
     */
    public GeoJsonMapOverlay setAllowCircle(boolean allowCircle) {
        if(mSpinnerShapeType != null) throw new IllegalStateException("must call before attaching controls");
        if(allowCircle != mAllowCircle) {
            mAllowCircle = allowCircle;
        }
        return this;
    }

    public int getZIndex() {
        return mZIndex;
    }

    public GeoJsonMapOverlay setZIndex(int zIndex) {
        if(zIndex != mZIndex) {
            mZIndex = zIndex;
        }
        return this;
    }

    /**
     * Returns the live list, so callers see later changes and any change they make bypasses
     * mLinkedPositions.
     */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    /**
     * Removes markers and drawables from the map and empties all three collections; the spinner
     * selection is left as it is.
     */
    public void clear() {
        Log.d(TAG, "clear [" + mLabel + "]");
        assertUiThread();
        for(Marker marker : mMarkers) {
            marker.remove();
        }
        for(GeoJsonMapDrawable drawable : mGeoJsonDrawables) {
            drawable.removeFromMap();
        }
        mGeoJsonDrawables.clear();
        mLinkedPositions.clear();
        mMarkers.clear();
    }

    public int size() {
        return mGeoJsonDrawables.size();
    }

    public boolean isEmpty() {
        boolean isEmpty = mGeoJsonDrawables.isEmpty();
        Log.d(TAG, "isEmpty [" + mLabel + "]: " + isEmpty);
        return isEmpty;
    }

    /**
     * Returns null when there are no drawables or when none of them contributed a point, since
     * LatLngBounds.Builder.build throws IllegalStateException on an empty builder.
     */
    public LatLngBounds getBounds() {
        assertUiThread();
        if(isEmpty()) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(GeoJsonMapDrawable drawable : mGeoJsonDrawables) {
            GeoJsonUtil.getBounds(drawable.getGeoJsonObject(), builder);
        }
        try {
            return builder.build();
        } catch(IllegalStateException e) {
            Log.d(TAG, "getBounds: empty");
            return null;
        }
    }

    /**
     * Sums the area of every drawable; overlapping shapes are counted once each.
     */
    public double getArea() {
        assertUiThread();
        double area = 0;
        for(GeoJsonMapDrawable drawable : mGeoJsonDrawables) {
            area += GeoJsonUtil.getArea(drawable.getGeoJsonObject());
        }
        Log.d(TAG, "getArea [" + mLabel + "]: " + area);
        return area;
    }

     /**
      * Picks the drawable with the largest area; starting from -1 lets a zero-area shape still win
      * when it is the only kind present, and on ties the first one added is kept.
      */
     public LatLng getLabelLocation()
     {
         assertUiThread();
         double largestArea = -1;
         GeoJsonMapDrawable largestDrawable = null;
         for(GeoJsonMapDrawable drawable : mGeoJsonDrawables) {
             GeoJSONObject geoJSON = drawable.getGeoJsonObject();
             double area = GeoJsonUtil.getArea(geoJSON);
             if(area > largestArea) {
                 largestDrawable = drawable;
                 largestArea = area;
             }
         }
         if(largestDrawable == null) {
             return null;
         }
         return GeoJsonUtil.getLabelLocation(largestDrawable.getGeoJsonObject());
     }

     /**
      * Re-evaluates button state because both controls depend on a location being known.
      */
     public GeoJsonMapOverlay setCurrentLocation(LatLng location) {
         mCurrentLocation = location;
         updateButtons();
         return this;
     }

     public GeoJsonMapOverlay setVisibleMeters(double metersWidth, double metersHeight) {
        mVisibleWidthMeters = metersWidth;
        mVisibleHeightMeters = metersHeight;
        return this;
    }

    /**
     * Adds a standalone point with an explicit color, skipping "color" member parsing; like add,
     * it gets a vertex marker only when the overlay is mutable.
     */
    public void addPoint(LatLng point, int color)
    {
        Log.d(TAG, "addPoint [" + mLabel + "]");
        assertUiThread();
        Position position = new Position(point.latitude, point.longitude);
        Point geoJSON = new Point(position);
        try {
            add(geoJSON.toJSON(), color);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void addPoint(LatLng point) {
        addPoint(point, mDefaultColor);
    }

    /**
     * The newest drawable is treated as the one being edited.
     */
    private GeoJsonMapDrawable currentDrawable()
    {
        return mGeoJsonDrawables.isEmpty() ? null :
                mGeoJsonDrawables.get(mGeoJsonDrawables.size()-1);
    }

    /**
     * Only lines and polygons can take additional vertices; points and circles cannot.
     */
    private boolean canAddPoint(GeoJsonMapDrawable drawable)
    {
        if (drawable == null) return false;
        int type = GeoJsonUtil.getType(drawable.getGeoJsonObject());
        return (type == GeoJsonUtil.TYPE_LINE ||
                type == GeoJsonUtil.TYPE_POLYGON);
    }

    /**
     * Ignored unless mutable; with no shape a hint toast is shown, and for a line or polygon the
     * tapped position is appended as a new vertex with its own marker, after which the end markers
     * are recolored.
     */
    @Override
    public void onMapLongClick(LatLng latLng)
    {
        Log.d(TAG, "onMapLongClick [" + mLabel + "]");
        assertUiThread();
        if(!mMutable) return;
        GeoJsonMapDrawable drawable = currentDrawable();
        if(drawable == null) {
            Toast.makeText(mContext, R.string.maphelper_needShape, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (canAddPoint(drawable)) {
            GeoJsonMapDrawable.MovablePosition mp = drawable.addMovablePoint(latLng);
            addLinkedPosition(drawable, mp);
            updateMarkers();
        }
    }

    /**
     * Returning false for markers not in this overlay lets other listeners and the map's default
     * handling deal with them; owned markers open a delete dialog and return true.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        Log.d(TAG, "onMarkerClick [" + mLabel + "]");
        assertUiThread();
        final LinkedPosition linkedPosition = mLinkedPositions.get(marker);
        if(linkedPosition == null) {
            Log.d(TAG, "onMarkerClick: marker not owned by this, aborting");
            return false;
        }

        (new AlertDialog.Builder(mContext))
                .setMessage(R.string.maphelper_markerDelete)
                .setPositiveButton(R.string.button_point, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GeoJsonMapDrawable drawable = linkedPosition.mDrawable;
                        // A shape that cannot take vertices, or has only one left, is removed
                        // whole, since deleting its last vertex would leave nothing valid.
                        if (!canAddPoint(drawable) || drawable.isSinglePoint()) {
                            // delete only point
                            removeLinkedPositions(drawable);
                            drawable.removeFromMap();
                            mGeoJsonDrawables.remove(drawable);
                            // Resets the spinner to its first item; as the stored last selection
                            // is unchanged, the listener may then call onNewShape for that item.
                            mSpinnerShapeType.setSelection(0);
                        } else {
                            // Marker is removed before the vertex so the tracking structures never
                            // point at a vertex the drawable no longer has.
                            removeLinkedPosition(marker);
                            drawable.removeMovablePoint(linkedPosition.mMovablePosition);
                        }
                        updateMarkers();
                        updateButtons();
                    }
                }).setNeutralButton(R.string.button_shape, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GeoJsonMapDrawable drawable = linkedPosition.mDrawable;
                        // Markers are removed before the drawable leaves the map so none are left
                        // pointing at a removed shape.
                        removeLinkedPositions(linkedPosition.mDrawable);
                        drawable.removeFromMap();
                        mGeoJsonDrawables.remove(drawable);
                        mSpinnerShapeType.setSelection(0);
                        updateMarkers();
                        updateButtons();
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
        return true;
    }

    /**
     * Records the offset from the linked vertex once, then runs the regular drag step so the
     * vertex follows from the first event.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        Log.d(TAG, "onMarkerDragStart [" + mLabel + "]");
        assertUiThread();
        LinkedPosition drag = mLinkedPositions.get(marker);
        // Both lookups must succeed; otherwise the previous offset stays in place.
        LinkedPosition lead = drag != null ? mLinkedPositions.get(drag.mLinkedMarker) : null;
        if(drag != null && lead != null) {
            drag.mDeltaLat = drag.mMovablePosition.getLatitude() - lead.mMovablePosition.getLatitude();
            drag.mDeltaLng = drag.mMovablePosition.getLongitude() - lead.mMovablePosition.getLongitude();
        }

        onMarkerDrag(marker);
    }

    /**
     * Shifts the marker by the stored offset, writes that position into the vertex so the drawn
     * shape follows, and for circles shows the current radius.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        assertUiThread();
        LinkedPosition drag = mLinkedPositions.get(marker);
        if(drag != null) {
            LatLng newLocation = marker.getPosition();
            // For example a marker at latitude 10.0 with an offset of 0.002 places the vertex at
            // 9.998.
            double newLat = newLocation.latitude - drag.mDeltaLat;
            double newLng = newLocation.longitude - drag.mDeltaLng;
            newLocation = new LatLng(newLat, newLng);
            marker.setPosition(newLocation);
            drag.mMovablePosition.move(newLocation);
            GeoJsonMapDrawable drawable = drag.mDrawable;

            if (GeoJsonUtil.getType(drawable.getGeoJsonObject()) == GeoJsonUtil.TYPE_CIRCLE) {
                double radius = drawable.getCircleRadius();
                String radiusText = "Radius " + formatRadius(radius) + " meters";
                if (mToast == null) {
                    mToast = Toast.makeText(mContext, radiusText, Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(radiusText);
                }
                mToast.show();
            }
        }
    }

    /**
     * Applies the final position once more so the vertex matches where the marker was dropped.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        Log.d(TAG, "onMarkerDragEnd [" + mLabel + "]");
        assertUiThread();
        onMarkerDrag(marker);
    }

    /**
     * The list spans all drawables, so first and last refer to the overall creation order.
     */
    private void updateMarkers()
    {
        // inner markers get the default color, first and last get shaded variants of it
        if (mMarkers.isEmpty()) return;
        // Inner markers only; with one or two markers this loop does not run.
        for (int i = 1; i < mMarkers.size()-1; i++) {
            Marker m = mMarkers.get(i);
            m.setIcon(mMarkerUtil.getMarker(mDefaultColor));
        }
        int firstColor = ColorUtil.adjustColorValue(mDefaultColor, ColorUtil.LIGHTER);
        int lastColor = ColorUtil.adjustColorValue(mDefaultColor, ColorUtil.DARKER);
        Marker m = mMarkers.get(mMarkers.size()-1);
        m.setIcon(mMarkerUtil.getMarker(lastColor));
        m = mMarkers.get(0);
        // Set after the last marker so that with a single marker, which is both first and last,
        // the lighter color wins.
        m.setIcon(mMarkerUtil.getMarker(firstColor));
    }

}
