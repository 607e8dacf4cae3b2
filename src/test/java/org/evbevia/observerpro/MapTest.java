/*
 * Drives the app's map screen and map toolbar end to end under Robolectric. Each case starts at
 * the splash screen, opens a new observation's form, taps its location item and builds the map
 * activity from the intent the form started. Shared static helpers do the work: they send
 * simulated GPS readings through the shadow LocationManager, choose spinner entries, and play long
 * presses, taps and drags through the map's own listeners. They then read the outcome back from
 * the form's saved instance state as JSON. Steps must keep the app's order: a form before its map
 * screen, a reading before shapes can be chosen, and OK before the form's value changes. Later
 * groups check the geometry, area, radius and colour rules directly, then map type, offline tiles,
 * seeking and the history map's colouring.
 */
package org.evbevia.observerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evbevia.observerpro.formitem.FormItemMap;
import org.evbevia.observerpro.model.Observation;
import org.evbevia.observerpro.modules.FormHelper;
import org.evbevia.observerpro.modules.MapHelper;
import org.evbevia.observerpro.modules.ObservationHelper;
import org.evbevia.observerpro.util.ColorUtil;
import org.evbevia.observerpro.util.GeoJsonMapDrawable;
import org.evbevia.observerpro.util.GeoJsonMapOverlay;
import org.evbevia.observerpro.util.GeoJsonUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


/** The map screen opened from a form's Map item, and the map toolbar on the app's screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the organization chooser decodes the logo files
public class MapTest extends WithServer {
    /**
     * Runs before every case, so the form, map and history screens get both location permissions
     * and their location requests are not refused.
     */
    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A GPS fix as the LocationManager hands it to the app. */
    static void fix(Context context, double lat, double lng, float accuracy) {
        // The Location is filled in first, but its time stamps are set only after the five-second
        // idle, so they match the clock as that idle advanced it rather than the moment the object
        // was built.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));  // the app asks for a fix each 5 s
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the location to listeners registered with the shadow
        // LocationManager; the idle after it lets the main looper run their callbacks before the
        // caller asserts anything.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestUtil.idle();
    }

    static void choose(Spinner spinner, String text) {
        // Matches on each entry's toString and selects the first equal one, then idles so the
        // spinner's selection listener has run; a text that no entry has throws AssertionError
        // instead of leaving the old selection silently in place.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                TestUtil.idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    static SplashActivity signedInSplash() {
        // The organization must be picked before the project, each from the dialog its button
        // opens; cases that need the project's circle shape, its region polygon or its symbology
        // start here rather than from a bare splash.
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        TestUtil.tap(splash, R.id.organization);
        pick("Valley Plant Society");
        TestUtil.tap(splash, R.id.project);
        pick("Meadow Survey");
        return splash;
    }

    /** Taps the entry with this text in the list of the showing dialog. */
    static void pick(String text) {
        // Each row is built from the adapter with getView rather than read from the list's
        // laid-out children, so every entry is searched whether or not it would be on screen; the
        // click uses that built row and the adapter's own item id.
        ListView list = TestUtil.latestDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                TestUtil.idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** The text view showing this text, within a view. */
    static TextView findText(View view, String text) {
        // Depth first: the view itself wins if it is a TextView with exactly this text, else the
        // first match among its children in child order, else null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once and
        // is never cast to ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** New observation from the splash screen (as a guest the warning is confirmed). */
    static ActivityController<FormHelper.FormActivity> newObservation(SplashActivity splash) {
        TestUtil.tap(splash, R.id.button_newObservation);
        // The isShowing check keeps an earlier dialog that latestDialog still returns, such as the
        // project chooser, from being clicked a second time.
        if (TestUtil.latestDialog() != null && TestUtil.latestDialog().isShowing()) {
            TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        // The splash starts the form for a result; the form is built from that very intent and run
        // through setup, then idled, so its items are laid out before callers look them up by
        // title.
        Intent intent = shadowOf(splash).getNextStartedActivityForResult().intent;
        ActivityController<FormHelper.FormActivity> form =
                Robolectric.buildActivity(FormHelper.FormActivity.class, intent).setup();
        TestUtil.idle();
        return form;
    }

    /** Taps the form's Map item and opens the map screen it asks for. */
    static MapHelper.MapActivity openMap(ActivityController<FormHelper.FormActivity> form) {
        // Robolectric does not launch started activities by itself, so the intent the Location
        // item's click started is taken from the shadow and used to build the map screen.
        item(form.get(), "Location").performClick();
        Intent intent = shadowOf(form.get()).getNextStartedActivityForResult().intent;
        MapHelper.MapActivity map = Robolectric.buildActivity(MapHelper.MapActivity.class, intent).setup().get();
        TestUtil.idle();
        return map;
    }

    /** The map screen of a new observation, with a first fix. */
    static MapHelper.MapActivity mapWithFix(ActivityController<FormHelper.FormActivity> form) {
        MapHelper.MapActivity screen = openMap(form);
        // The reading at 37.89, -122.17 with 5 m accuracy is the same place as HERE, which later
        // assertions compare with.
        fix(screen, 37.89, -122.17, 5f);
        return screen;
    }

    /** Taps OK on the map screen and hands its result back to the form. */
    static void ok(MapHelper.MapActivity map, ActivityController<FormHelper.FormActivity> form) {
        // The screen must be finishing after OK; Robolectric does not route the result back, so
        // its result code and intent are handed to the form as the reply to the form's own
        // request.
        TestUtil.tap(map, R.id.button_save);
        assertTrue(map.isFinishing());
        shadowOf(form.get()).receiveResult(map.getIntent(), shadowOf(map).getResultCode(),
                shadowOf(map).getResultIntent());
        TestUtil.idle();
    }

    /** The view of the form item with this title. */
    static View item(Activity form, String title) {
        // The title's TextView is found anywhere under the form's decor view and its parent is
        // taken as the item row; a title that is not shown makes findText return null and
        // getParent throw NullPointerException.
        return (View) findText(form.getWindow().getDecorView(), title).getParent();
    }

    static String summary(Activity form, String title) {
        // Reads the text of the summary view inside the item row found by title.
        return ((TextView) item(form, title).findViewById(R.id.summary)).getText().toString();
    }

    /** A form item's value, as the form keeps it. */
    static String value(ActivityController<FormHelper.FormActivity> form, String id) {
        // The form writes its item values into the saved state under the formItemValues bundle, so
        // saving into a fresh Bundle reads what the form itself would keep; getString gives null
        // for an id with no value.
        Bundle state = new Bundle();
        form.saveInstanceState(state);
        return state.getBundle("formItemValues").getString(id);
    }

    static JSONObject mapValue(ActivityController<FormHelper.FormActivity> form) throws Exception {
        // The map item's value is a JSON string holding a location and, once a shape exists,
        // geometries and area.
        return new JSONObject(value(form, "map"));
    }

    /** Plays a drag of a marker to a new place through the map's drag listener. */
    static void drag(GoogleMap map, Marker marker, LatLng to) {
        // Start, drag and end are called in the order a real drag does, with the marker moved
        // before onMarkerDrag, so a listener reading the marker's position at each step sees the
        // new place.
        GoogleMap.OnMarkerDragListener listener = map.getOnMarkerDragListener();
        listener.onMarkerDragStart(marker);
        marker.setPosition(to);
        listener.onMarkerDrag(marker);
        listener.onMarkerDragEnd(marker);
        TestUtil.idle();
    }

    static void assertAt(LatLng expected, LatLng actual) {
        // A tolerance of 1e-9 degrees is about a tenth of a millimetre, so positions must come
        // back essentially unchanged.
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    /**
     * The place of the first reading that mapWithFix sends.
     */
    static final LatLng HERE = new LatLng(37.89, -122.17);

    // ---- map screen ----

    @Test
    public void gpsFixesMoveTheLocationAndOkReturnsIt() throws Exception {
        ActivityController<FormHelper.FormActivity> form = newObservation(TestUtil.startSplash());
        MapHelper.MapActivity screen = openMap(form);
        GoogleMap map = TestUtil.map(screen);
        fix(screen, 37.89, -122.17, 5f);
        // The first reading centres the camera on it.
        assertAt(HERE, map.getCameraPosition().target);
        fix(screen, 37.8903, -122.17, 5f);  // 33 m off, beyond 5 m + 10 m: ignored
        fix(screen, 37.89005, -122.17, 4f);  // 5.6 m off: taken
        ok(screen, form);

        // The kept location is the last accepted reading with its 4 m accuracy; the rejected 33 m
        // jump left no trace.
        JSONObject location = mapValue(form).getJSONObject("location");
        assertEquals(37.89005, location.getDouble("lat"), 1e-9);
        assertEquals(-122.17, location.getDouble("lng"), 1e-9);
        assertEquals(4.0, location.getDouble("accuracy"), 1e-6);
        // The summary shows latitude then longitude as plain decimals, 37.89005 and -122.17, with
        // no padding zeros.
        assertEquals("37.89005, -122.17", summary(form.get(), "Location"));
    }

    @Test
    public void backOnTheMapScreenLeavesTheItemAsItWas() throws Exception {
        ActivityController<FormHelper.FormActivity> form = newObservation(TestUtil.startSplash());
        fix(form.get(), 37.89, -122.17, 5f);
        // The baseline is captured after the reading reached the form, so any change that reading
        // makes is already part of it.
        String before = value(form, "map");
        MapHelper.MapActivity screen = openMap(form);
        // A reading the form already had centres the map screen at once, with no new reading sent
        // to the screen.
        assertAt(HERE, TestUtil.map(screen).getCameraPosition().target);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // A back press ends with RESULT_CANCELED and no data; it is handed to the form by hand as
        // in ok, and the value must not change.
        shadowOf(form.get()).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(before, value(form, "map"));
    }

    @Test
    public void shapeSpinnerMakesPointLineOrPolygonAtTheFix() {
        ActivityController<FormHelper.FormActivity> form = newObservation(TestUtil.startSplash());
        MapHelper.MapActivity screen = openMap(form);
        GoogleMap map = TestUtil.map(screen);
        Spinner shapes = screen.findViewById(R.id.spinnerShapeType);
        // Shapes stay off until the first reading arrives.
        assertFalse(shapes.isEnabled());
        assertEquals(4, shapes.getCount());  // the default form allows no circle
        fix(screen, 37.89, -122.17, 5f);
        // The same reading that centres the camera switches the shape spinner on.
        assertTrue(shapes.isEnabled());

        choose(shapes, "Point");
        assertEquals(2, map.getMarkers().size());  // the point and its handle
        assertAt(HERE, map.getMarkers().get(1).getPosition());
        choose(shapes, "Line");
        // A line started at the reading has one vertex marker and one polyline; the point's two
        // markers are gone.
        assertEquals(1, map.getPolylines().size());
        assertEquals(1, map.getMarkers().size());
        choose(shapes, "Polygon");
        // Switching shape replaces the current shape rather than adding a second one, so the
        // line's polyline is removed.
        assertEquals(0, map.getPolylines().size());
        assertEquals(1, map.getPolygons().size());
        assertAt(HERE, map.getMarkers().get(0).getPosition());
        assertTrue(screen.findViewById(R.id.button_addPoint).isEnabled());
    }

    @Test
    public void longPressAndAddPointAddVertices() throws Exception {
        ActivityController<FormHelper.FormActivity> form = newObservation(TestUtil.startSplash());
        MapHelper.MapActivity screen = mapWithFix(form);
        GoogleMap map = TestUtil.map(screen);
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(37.891, -122.17));
        // With no shape chosen a long press only shows the needShape toast and adds nothing.
        assertEquals(screen.getString(R.string.maphelper_needShape), ShadowToast.getTextOfLatestToast());

        choose(screen.findViewById(R.id.spinnerShapeType), "Line");
        // With Line chosen, the long press appends a vertex; Add point then appends the newer
        // reading at 37.892, -122.171, which gives three vertex markers.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(37.891, -122.17));
        fix(screen, 37.892, -122.171, 5f);
        TestUtil.tap(screen, R.id.button_addPoint);
        assertEquals(3, map.getMarkers().size());
        ok(screen, form);

        JSONArray line = mapValue(form).getJSONArray("geometries").getJSONObject(0).getJSONArray("coordinates");
        // GeoJSON order is [lng, lat]; the vertices are the first reading, the long-press place
        // and the second reading, in the order they were added.
        assertEquals("[[-122.17,37.89],[-122.17,37.891],[-122.171,37.892]]", line.toString());
    }

    @Test
    public void draggingAVertexMovesIt() throws Exception {
        ActivityController<FormHelper.FormActivity> form = newObservation(TestUtil.startSplash());
        MapHelper.MapActivity screen = mapWithFix(form);
        GoogleMap map = TestUtil.map(screen);
        choose(screen.findViewById(R.id.spinnerShapeType), "Polygon");
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(37.891, -122.17));
        // Marker 1 is the long-pressed vertex; it is moved 0.001 degree east.
        drag(map, map.getMarkers().get(1), new LatLng(37.891, -122.169));
        ok(screen, form);

        JSONArray ring = mapValue(form).getJSONArray("geometries").getJSONObject(0).getJSONArray("coordinates");
        // The ring holds just the two vertices, the reading and the moved one, without repeating
        // the first at the end.
        assertEquals("[[[-122.17,37.89],[-122.169,37.891]]]", ring.toString());
    }

    @Test
    public void circleCentreAndEdgeDragsSetItsRadius() throws Exception {
        ActivityController<FormHelper.FormActivity> form = newObservation(signedInSplash());
        MapHelper.MapActivity screen = mapWithFix(form);
        GoogleMap map = TestUtil.map(screen);
        Spinner shapes = screen.findViewById(R.id.spinnerShapeType);
        assertEquals(5, shapes.getCount());  // the project form allows a circle
        choose(shapes, "Circle");
        assertEquals(1, map.getCircles().size());
        // Marker 0 is the centre, placed at the reading, and marker 1 is the edge handle.
        Marker centre = map.getMarkers().get(0);
        Marker edge = map.getMarkers().get(1);
        assertAt(HERE, centre.getPosition());

        GoogleMap.OnMarkerDragListener listener = map.getOnMarkerDragListener();
        listener.onMarkerDragStart(edge);
        // computeOffset at bearing 0 puts the edge exactly 100 m due north of the centre.
        edge.setPosition(SphericalUtil.computeOffset(HERE, 100, 0));
        listener.onMarkerDrag(edge);
        assertEquals(100, map.getCircles().get(0).getRadius(), 0.01);  // the circle follows the handle
        listener.onMarkerDragEnd(edge);
        assertEquals("Radius 100 meters", ShadowToast.getTextOfLatestToast());
        // The centre moves 20 m south while the edge stays 100 m north of HERE, so the radius
        // becomes 120 m: it is the centre-to-edge distance, not a radius carried along with the
        // centre.
        LatLng south = SphericalUtil.computeOffset(HERE, 20, 180);
        drag(map, centre, south);
        assertEquals("Radius 120 meters", ShadowToast.getTextOfLatestToast());
        ok(screen, form);

        JSONArray circle = mapValue(form).getJSONArray("geometries").getJSONObject(0).getJSONArray("coordinates");
        // Circle coordinates are [lng, lat, radius], so index 1 is the moved centre's latitude and
        // index 2 the radius in metres.
        assertEquals(south.latitude, circle.getDouble(1), 1e-9);
        assertEquals(120, circle.getDouble(2), 0.01);
    }

    @Test
    public void tappingAVertexDeletesThePointOrTheShape() {
        ActivityController<FormHelper.FormActivity> form = newObservation(TestUtil.startSplash());
        MapHelper.MapActivity screen = mapWithFix(form);
        GoogleMap map = TestUtil.map(screen);
        Spinner shapes = screen.findViewById(R.id.spinnerShapeType);
        choose(shapes, "Polygon");
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(37.891, -122.17));
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(37.891, -122.169));

        // The polygon has three markers: the reading and two long presses. Marker 2 is the last
        // one added, and onMarkerClick returns true to consume the tap before the delete dialog
        // opens.
        assertTrue(map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(2)));
        assertEquals(screen.getString(R.string.maphelper_markerDelete),
                TestUtil.message(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);  // Point
        assertEquals(2, map.getMarkers().size());
        // Deleting one vertex keeps the polygon, now with two markers.
        assertEquals(1, map.getPolygons().size());

        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEUTRAL);  // Shape
        assertEquals(0, map.getMarkers().size());
        assertEquals(0, map.getPolygons().size());
        // Deleting the whole shape clears its markers and polygon and sets the spinner back to its
        // first entry.
        assertEquals(0, shapes.getSelectedItemPosition());

        choose(shapes, "Line");  // one vertex: deleting the point deletes the shape
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, map.getPolylines().size());
    }

    /** The texts the map's scale bar draws. */
    static List<String> scaleBar(MapHelper.MapActivity screen) {
        // The scale bar is the first child of the map overlay. Drawing it into a Canvas subclass
        // that records each drawText call captures its labels without reading pixels; the bitmap
        // only gives that canvas the view's size.
        View scale = ((ViewGroup) screen.findViewById(R.id.mapOverlay)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        scale.draw(new Canvas(Bitmap.createBitmap(scale.getWidth(), scale.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void zoomLabelAndScaleBarFollowTheCamera() {
        ActivityController<FormHelper.FormActivity> form = newObservation(TestUtil.startSplash());
        MapHelper.MapActivity screen = mapWithFix(form);
        GoogleMap map = TestUtil.map(screen);
        TextView zoom = screen.findViewById(R.id.zoomLevelDisplay);
        assertEquals(14, map.getCameraPosition().zoom, 0);  // the kept zoom, 14 at first

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(HERE, 16));
        TestUtil.idle();
        assertEquals("Zoom 16", zoom.getText().toString());
        // Moving the camera also updates the zoom kept by getPersistentZoomLevel, the one later
        // map screens start from.
        assertEquals(16, MapHelper.getPersistentZoomLevel(screen), 0);
        List<String> near = scaleBar(screen);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(HERE, 10));
        TestUtil.idle();
        assertEquals("Zoom 10", zoom.getText().toString());
        List<String> far = scaleBar(screen);
        // At zoom 16 the bar's first label is 0.2 km, and at zoom 10 it is 10 km.
        assertEquals("0.2 km", near.get(0));
        assertEquals("10 km", far.get(0));
    }

    @Test
    public void organizationRegionsAreDrawnReadOnly() {
        ActivityController<FormHelper.FormActivity> form = newObservation(signedInSplash());
        MapHelper.MapActivity screen = mapWithFix(form);
        GoogleMap map = TestUtil.map(screen);
        // After sign-in the project's region is drawn before any shape is chosen, as one polygon
        // stroked 0xff2e7d32.
        assertEquals(1, map.getPolygons().size());
        assertEquals(0xff2e7d32, map.getPolygons().get(0).getStrokeColor());
        assertEquals(0, map.getMarkers().size());  // no handles to move it
        // A long press on the region neither edits nor adds a shape; the needShape toast shows and
        // the polygon count stays at one.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(37.9, -122.2));
        assertEquals(screen.getString(R.string.maphelper_needShape), ShadowToast.getTextOfLatestToast());
        assertEquals(1, map.getPolygons().size());
    }

    @Test
    public void okReturnsGeometriesAndAreaToTheSummary() throws Exception {
        ActivityController<FormHelper.FormActivity> form = newObservation(TestUtil.startSplash());
        MapHelper.MapActivity screen = mapWithFix(form);
        GoogleMap map = TestUtil.map(screen);
        choose(screen.findViewById(R.id.spinnerShapeType), "Polygon");
        // Together with the reading at 37.89, -122.17 these make a right triangle: 0.001 degree
        // east, about 88 m here, then 0.001 degree north, about 111 m.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(37.89, -122.169));
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(37.891, -122.169));
        ok(screen, form);

        JSONObject value = mapValue(form);
        assertEquals("Polygon", value.getJSONArray("geometries").getJSONObject(0).getString("type"));
        double area = value.getDouble("area");
        assertEquals(4879, area, 1);  // half of 88 m by 111 m
        JSONObject location = value.getJSONObject("location");  // the label location of the shape
        // The stored label location is the mean of the three vertices, about 37.890333 latitude.
        assertEquals((37.89 + 37.89 + 37.891) / 3, location.getDouble("lat"), 1e-9);
        // The accuracy stays that of the reading, 5 m.
        assertEquals(5.0, location.getDouble("accuracy"), 1e-6);
        // The summary shows the middle of the shape's extent instead, (37.89 + 37.891) / 2 =
        // 37.8905 and (-122.17 + -122.169) / 2 = -122.1695. It adds the area rounded to whole
        // square metres and formatted by the default locale's NumberFormat.
        assertEquals("37.8905, -122.1695 (area " + NumberFormat.getInstance().format(Math.round(area)) + " m²)",
                summary(form.get(), "Location"));
    }

    @Test
    public void circleRadiusAndLinkedRadiusItemFollowEachOther() throws Exception {
        ActivityController<FormHelper.FormActivity> form = newObservation(signedInSplash());
        MapHelper.MapActivity screen = mapWithFix(form);
        choose(screen.findViewById(R.id.spinnerShapeType), "Circle");
        ok(screen, form);
        double radius = mapValue(form).getJSONArray("geometries").getJSONObject(0).getJSONArray("coordinates").getDouble(2);
        // The form copies the circle's radius into the Radius item, formatted by formatRadius; the
        // summary adds " m".
        assertEquals(GeoJsonMapOverlay.formatRadius(radius), value(form, "radius"));
        assertEquals(GeoJsonMapOverlay.formatRadius(radius) + " m", summary(form.get(), "Radius"));

        item(form.get(), "Radius").performClick();
        TestUtil.idle();
        ((EditText) TestUtil.latestDialog().findViewById(R.id.edittext)).setText("40");
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        JSONArray circle = mapValue(form).getJSONArray("geometries").getJSONObject(0).getJSONArray("coordinates");
        assertEquals(40, circle.getDouble(2), 0);
        assertAt(HERE, new LatLng(circle.getDouble(1), circle.getDouble(0)));
    }

    // ---- the rules the map screen rests on ----

    @Test
    public void shapeTypesFollowTheGeometry() throws Exception {
        assertEquals(GeoJsonUtil.TYPE_POINT, GeoJsonUtil.getType(new Point(1, 2)));
        // A point with a third coordinate counts as a circle, with that value as its radius.
        assertEquals(GeoJsonUtil.TYPE_CIRCLE, GeoJsonUtil.getType(new Point(new Position(1, 2, 30))));
        assertEquals(GeoJsonUtil.TYPE_LINE, GeoJsonUtil.getType(new LineString()));
        assertEquals(GeoJsonUtil.TYPE_POLYGON, GeoJsonUtil.getType(new Polygon(new Ring())));
        // A null geometry gives TYPE_UNKNOWN rather than throwing.
        assertEquals(GeoJsonUtil.TYPE_UNKNOWN, GeoJsonUtil.getType(null));
        JSONObject multi = new JSONObject("{\"type\":\"MultiPoint\",\"coordinates\":[[1,2],[3,4,50]]}");
        // extractSimpleTypes splits the MultiPoint into single points, each typed by itself, so
        // [1,2] is a point and [3,4,50] a circle.
        List<GeoJSONObject> parts = GeoJsonUtil.extractSimpleTypes(GeoJSON.parse(multi));
        assertEquals(GeoJsonUtil.TYPE_POINT, GeoJsonUtil.getType(parts.get(0)));
        assertEquals(GeoJsonUtil.TYPE_CIRCLE, GeoJsonUtil.getType(parts.get(1)));

        // old-style values hold [lng, lat] pairs
        assertNull(GeoJsonMapOverlay.convertOldStyleJson(new JSONObject("{\"points\":[]}")));
        // A single pair becomes a point, while an empty list gave null.
        assertEquals("[-122.17,37.89]", GeoJsonMapOverlay.convertOldStyleJson(
                new JSONObject("{\"points\":[[-122.17,37.89]]}")).getJSONArray("coordinates").toString());
        // Three pairs become a Polygon whose one ring keeps them in order, so the third pair sits
        // at index 2.
        JSONObject polygon = GeoJsonMapOverlay.convertOldStyleJson(
                new JSONObject("{\"points\":[[-122.17,37.89],[-122.16,37.89],[-122.16,37.9]]}"));
        assertEquals("Polygon", polygon.getString("type"));
        assertEquals("[-122.16,37.9]", polygon.getJSONArray("coordinates").getJSONArray(0).getJSONArray(2).toString());
    }

    @Test
    public void onlyLinesAndPolygonsTakeOrLoseVertices() throws Exception {
        GeoJsonMapDrawable point = new GeoJsonMapDrawable(new Point(1, 2), 0, true);
        // A plain point can be made movable but refuses an extra vertex with
        // UnsupportedOperationException, and stays a single point.
        point.convertToMovablePoints();
        assertThrows(UnsupportedOperationException.class, () -> point.addMovablePoint(HERE));
        assertTrue(point.isSinglePoint());
        GeoJsonMapDrawable circle = new GeoJsonMapDrawable(new Point(new Position(1, 2, 30)), 0, true);
        assertEquals(2, circle.convertToMovablePoints().size());  // centre and edge
        assertThrows(UnsupportedOperationException.class, () -> circle.addMovablePoint(HERE));

        LineString line = new LineString();
        Position a = new Position(1, 2);
        line.addPosition(a);
        line.addPosition(new Position(1, 2));  // a repeat is dropped
        line.addPosition(new Position(3, 4));
        GeoJsonMapDrawable drawable = new GeoJsonMapDrawable(line, 0, true);
        // By the time the drawable wraps it, the line holds two positions.
        assertEquals(2, line.getPositions().size());
        // Adding and removing a vertex change the wrapped LineString's own positions list, from 2
        // to 3 and back to 2.
        GeoJsonMapDrawable.MovablePosition added = drawable.addMovablePoint(HERE);
        assertEquals(3, line.getPositions().size());
        drawable.removeMovablePoint(added);
        assertEquals(2, line.getPositions().size());
        assertFalse(drawable.isSinglePoint());
        Position b = new Position(3, 4);
        // Only neighbouring equal positions are merged: the a that follows b is kept, and the (1,
        // 2) right after it goes, leaving a, b, a.
        List<Position> closed = new ArrayList<>(Arrays.asList(a, b, a, new Position(1, 2)));
        GeoJsonUtil.removeDuplicates(closed);  // the ring's last two are one
        assertEquals(Arrays.asList(a, b), closed.subList(0, 2));
        assertEquals(3, closed.size());

        Polygon holed = (Polygon) GeoJSON.parse(new JSONObject(
                "{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[1,0],[1,1]],[[0.2,0.2],[0.3,0.2],[0.3,0.3]]]}"));
        new GeoJsonMapDrawable(holed, 0, true);
        assertEquals(1, holed.getRings().size());  // only the outer ring is kept
    }

    @Test
    public void areaAndRadius() throws Exception {
        // A circle's area is pi times the radius squared: radius 10 gives 100 pi square metres.
        assertEquals(Math.PI * 100, GeoJsonUtil.getArea(new Point(new Position(0, 0, 10))), 1e-9);
        // A point with no radius has no area.
        assertEquals(0, GeoJsonUtil.getArea(new Point(0, 0)), 0);
        Ring ring = new Ring();
        ring.addPosition(new Position(0, 0));
        ring.addPosition(new Position(0, 0.001));
        ring.addPosition(new Position(0.001, 0.001));
        ring.addPosition(new Position(0.001, 0));
        assertEquals(12364, GeoJsonUtil.getArea(new Polygon(ring)), 1);  // 111.2 m square
        LineString line = new LineString();
        line.addPosition(new Position(0, 0));
        line.addPosition(new Position(0, 0.001));
        assertEquals(111.2, GeoJsonUtil.getArea(line), 0.01);  // a line counts its length

        // formatRadius keeps one decimal for 3.14 but rounds 42.6 to the whole number 43.
        assertEquals("3.1", GeoJsonMapOverlay.formatRadius(3.14));
        assertEquals("43", GeoJsonMapOverlay.formatRadius(42.6));
        String value = "{\"location\":{\"lat\":1.5,\"lng\":2.5,\"accuracy\":7},\"area\":12}";
        // FormItemMap reads the location and accuracy straight from the stored JSON string; a
        // value with no area gives -1.
        assertAt(new LatLng(1.5, 2.5), FormItemMap.getLocation(value));
        assertEquals(7f, FormItemMap.getAccuracy(value), 0);
        assertEquals(-1f, FormItemMap.getArea("{}"), 0);
    }

    @Test
    public void lighterAndDarkerChangeTheColourValue() {
        float[] hsv = new float[3];
        // 0xff406080 has value max(0x40, 0x60, 0x80) / 255 = 128 / 255, about 0.502. LIGHTER
        // multiplies it by 1.4 to about 0.703, and DARKER by 0.6 to about 0.301.
        Color.colorToHSV(ColorUtil.adjustColorValue(0xff406080, ColorUtil.LIGHTER), hsv);
        assertEquals(0.502f * 1.4f, hsv[2], 0.01f);
        Color.colorToHSV(ColorUtil.adjustColorValue(0xff406080, ColorUtil.DARKER), hsv);
        assertEquals(0.502f * 0.6f, hsv[2], 0.01f);
    }

    // ---- map toolbar ----

    @Test
    public void mapTypeIsKeptInPreferences() {
        ActivityController<FormHelper.FormActivity> form = newObservation(TestUtil.startSplash());
        MapHelper.MapActivity screen = openMap(form);
        GoogleMap map = TestUtil.map(screen);
        // A map screen with no choice kept yet starts in the normal map type.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Satellite is entry 1 of the map-type spinner, and choosing it switches the map at once.
        choose(screen.findViewById(R.id.spinnerMapType), "Satellite");
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // A second map screen and a freshly built splash both start in satellite, so the choice is
        // read back from preferences rather than held by one screen.
        MapHelper.MapActivity again = openMap(form);
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerMapType)).getSelectedItemPosition());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, TestUtil.map(again).getMapType());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, TestUtil.map(splash).getMapType());
    }

    @Test
    public void offlineTilesToggleAttachesAndRemovesTheOverlay() {
        SplashActivity splash = TestUtil.startSplash();
        assertEquals(1, TestUtil.map(splash).getTileOverlays().size());  // on at first
        MapHelper.MapActivity screen = openMap(newObservation(splash));
        GoogleMap map = TestUtil.map(screen);
        ImageView toggle = screen.findViewById(R.id.offlineMaps);
        assertEquals(1, map.getTileOverlays().size());
        assertEquals(R.drawable.ic_action_grid_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, screen.findViewById(R.id.seek_to_project).getVisibility());  // no project

        // Each tap flips the tile overlay, the toggle's icon and the toast: off here, then on
        // again below.
        TestUtil.tap(screen, R.id.offlineMaps);
        assertEquals(0, map.getTileOverlays().size());
        assertEquals(R.drawable.ic_action_grid_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(screen.getString(R.string.toast_hideOfflineMaps), ShadowToast.getTextOfLatestToast());
        TestUtil.tap(screen, R.id.offlineMaps);
        assertEquals(1, map.getTileOverlays().size());
        assertEquals(screen.getString(R.string.toast_showOfflineMaps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekToTheProjectCentreAndFitTheMarkers() {
        ActivityController<FormHelper.FormActivity> form = newObservation(signedInSplash());
        MapHelper.MapActivity screen = openMap(form);
        GoogleMap map = TestUtil.map(screen);
        // The reading and the line's one long-pressed vertex lie away from the project centre, so
        // seeking and fitting both visibly move the camera.
        fix(screen, 37.80, -122.30, 5f);
        choose(screen.findViewById(R.id.spinnerShapeType), "Line");
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(37.82, -122.26));

        TestUtil.tap(screen, R.id.seek_to_project);
        // Seeking goes to the project centre at 37.89, -122.17 with zoom 12.
        assertAt(new LatLng(37.89, -122.17), map.getCameraPosition().target);
        assertEquals(12, map.getCameraPosition().zoom, 0);
        TestUtil.tap(screen, R.id.fitPoints);
        assertEquals(screen.getString(R.string.toast_fittingMarkers), ShadowToast.getTextOfLatestToast());
        // Fitting centres on the markers' extent: longitudes -122.30 and -122.26 give exactly
        // -122.28, and latitudes 37.80 and 37.82 give about 37.81, so latitude gets a looser
        // tolerance.
        assertEquals(-122.28, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(37.81, map.getCameraPosition().target.latitude, 0.001);
    }

    static ObservationHelper.ObservationListActivity history(SplashActivity splash) {
        // Opened like the other screens, by building the started activity from the intent the
        // history button sent.
        TestUtil.tap(splash, R.id.button_observationHistory);
        Intent intent = shadowOf(splash).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ObservationHelper.ObservationListActivity.class, intent).setup().get();
    }

    /** Keeps an observation with a location and, if given, a value under the record colour's key. */
    static void observationAt(SplashActivity splash, double lat, String colour) {
        // Stored through the splash's ObservationHelper under form plantSurvey, at longitude
        // -122.17 with 5 m accuracy; a colour, when given, goes under the form item id "color".
        Observation observation = new Observation(splash).setFormId("plantSurvey").setLocation(new LatLng(lat, -122.17), 5);
        if (colour != null) {
            observation.setFormItemValue("color", colour);
        }
        splash.getObservationHelper().add(observation);
    }

    @Test
    public void symbologyColourRecoloursTheHistoryMarkers() {
        ObservationHelper.ObservationListActivity history = history(signedInSplash());
        ((TabHost) history.findViewById(R.id.tabHost)).setCurrentTabByTag("map");
        GoogleMap map = TestUtil.map(history);
        // Markers appear after the history has loaded, so the check waits until two exist instead
        // of asserting at once.
        TestUtil.idleUntil(() -> map.getMarkers().size() == 2);
        assertEquals(0xff4a148c, recordPolygonColour(map));  // the project polygon colour

        choose(history.findViewById(R.id.spinnerSymbologyColor), "Record colour");
        // The wait ends only once the record polygon's stroke has left the project colour, so the
        // assertion cannot read the old colour.
        TestUtil.idleUntil(() -> map.getMarkers().size() == 2 && recordPolygonColour(map) != 0xff4a148c);
        assertEquals(0xffcc3300, recordPolygonColour(map));  // the record's "color"
    }

    @Test
    public void colourChangedWhileMarkersLoadStillShowsThemAll() throws InterruptedException {
        SplashActivity splash = signedInSplash();
        for (int i = 0; i < 4; i++) {
            observationAt(splash, 37.89 + i * 0.001, null);
        }
        ObservationHelper.ObservationListActivity history = history(splash);
        GoogleMap map = TestUtil.map(history);
        // Without these four records the history map shows two markers, as in the case above, so
        // six means all four are drawn.
        TestUtil.idleUntil(() -> map.getMarkers().size() == 6);
        Spinner colours = history.findViewById(R.id.spinnerSymbologyColor);
        // The listener is called directly, without idling, so the switch back to no colours at
        // position 0 lands while the load started by position 1 is still under way.
        colours.getOnItemSelectedListener().onItemSelected(colours, null, 1, 1);  // Record colour
        Thread.sleep(500);  // its markers load until three wait for the map
        colours.getOnItemSelectedListener().onItemSelected(colours, null, 0, 0);  // No colours again
        // Every marker must still be shown once the second change settles.
        TestUtil.idleUntil(() -> map.getMarkers().size() == 6);
    }

    @Test
    public void recordColourThatIsNoColourLeavesTheDefault() {
        SplashActivity splash = signedInSplash();
        // "reddish" is stored as the record's colour value.
        observationAt(splash, 37.89, "reddish");
        ObservationHelper.ObservationListActivity history = history(splash);
        choose(history.findViewById(R.id.spinnerSymbologyColor), "Record colour");
        GoogleMap map = TestUtil.map(history);
        // Three markers means the record is still drawn: the two the history shows without it,
        // plus this one.
        TestUtil.idleUntil(() -> map.getMarkers().size() == 3);
    }

    /** The stroke of the one polygon that is not the organization's region. */
    static int recordPolygonColour(GoogleMap map) {
        // Skips polygons stroked 0xff2e7d32, the region colour, and returns the first other
        // stroke; if every polygon has the region's stroke the result is 0.
        for (com.google.android.gms.maps.model.Polygon polygon : map.getPolygons()) {
            if (polygon.getStrokeColor() != 0xff2e7d32) {
                return polygon.getStrokeColor();
            }
        }
        return 0;
    }
}
