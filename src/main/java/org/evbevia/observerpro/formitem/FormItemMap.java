/*
 * Implements a form field whose value is one JSON string holding a location with accuracy, a list
 * of GeoJSON geometries and their area, and draws it on an embedded Google map. Clicking the item
 * passes the current location, accuracy and geometries to the activity's MapHelper; the picked
 * result comes back through onMapResult, and updateValue turns it into a new JSON value. While no
 * value exists, location fixes from the activity fill it in, up to a fixed count. Every redraw
 * goes through updateMap: from setValue, from the layout listener, and from setupMap once the map
 * is ready. Static helpers read fields back out of a stored value, and getRadius/setRadius edit a
 * circle stored as a Point with three coordinates.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.modules.MapHelper;
import org.evbevia.observerpro.util.GeoJsonMapOverlay;
import org.evbevia.observerpro.util.MapScaleOverlay;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormItemMap extends FormItem implements
		MapHelper.MapResultListener,
		BaseActivity.SimpleLocationListener
{
	private static final String TAG = FormItemMap.class.getSimpleName();

	private final Context mContext;
	private final BaseActivity mBaseActivity;
	private final MapHelper mMapHelper;
	private final MapView mMapView;
	/**
	 * Stays null until getMapAsync delivers the map, so setValue and the layout listener do no map
	 * work before then.
	 */
	private GoogleMap mMap = null;
	/**
	 * Created in setupMap together with mMap; while it is null, getDisplayValue falls back to the
	 * stored location and shows no area, and updateValue writes no area.
	 */
	private GeoJsonMapOverlay mGeometry = null;
	private boolean mAllowCircle = false; // from metadata
	private String mLinkRadiusFormItemId = null; // from metadata
	/**
	 * Each ordinary fix decrements this count until it reaches 0; a geotag fix sets it to 0 at
	 * once.
	 */
	private int mLocationUpdatesRemaining = 20; // hard-coded

	public FormItemMap(Context context)
	{
		super(context, R.layout.form_map);

		mContext = context;
		// Stays 0 when the context is not a BaseActivity; no click listener is installed in that
		// case, so the 0 is never passed to fetch.
		int requestCode = 0;
		if (mContext instanceof BaseActivity)
		{
			mBaseActivity = (BaseActivity)mContext;
			mMapHelper = mBaseActivity.getMapHelper();
			// The request code pairs this item with its own map results, so several map items on
			// one form each get their own onMapResult.
			requestCode = mMapHelper.allocRequestCode();
			mMapHelper.setMapResultListener(requestCode, this);
		}
		else
		{
			mBaseActivity = null;
			mMapHelper = null;
		}

		// The layout must contain the map view; every later step dereferences mMapView without a
		// null check.
		mMapView = getView().findViewById(R.id.map);
		if (mMapView == null)
			throw new IllegalStateException("missing map view");

		if (mBaseActivity != null)
			mBaseActivity.bindMapView(mMapView);

		if (mMapView != null)
		{
			mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map)
				{
					setupMap(map);
				}
			});
		}

		if (mBaseActivity != null)
		{
			// Copied into a final local so the anonymous click listener can capture it.
			final int fRequestCode = requestCode;
			getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					Log.d(TAG, "onClick");
					if (mMapHelper == null)
						throw new IllegalStateException("missing map helper");

					if (!getEnabled(false))
						return; // silently ignore click when disabled

					((BaseActivity)mContext).removeLocationListener(FormItemMap.this);

					String value = getValue();
					LatLng location = null;
					float accuracy = Float.NaN;
					JSONArray geometries = null;
					if (value != null)
					{
						try {
							location = getLocation(value);
							accuracy = getAccuracy(value);
							JSONObject json = new JSONObject(value);
							// Values in the old style are turned into a one-element geometries
							// array, so the picker always receives the geometries form.
							if (GeoJsonMapOverlay.isOldStyleJson(json))
							{
								Log.d(TAG, "onClick: converting old style polygon");
								geometries = new JSONArray();
								JSONObject geometry = GeoJsonMapOverlay.convertOldStyleJson(json);
								geometries.put(geometry);
							}
							else
								geometries = json.optJSONArray("geometries");
						}
						catch (JSONException e)
						{
							throw new RuntimeException(e);
						}
					}

					Log.d(TAG, "onClick: " + (geometries != null ? geometries.length() : 0) + " geometries");
					// Control returns later through onMapResult or onMapError, keyed by
					// fRequestCode.
					mMapHelper.fetch(fRequestCode, mBaseActivity, location, accuracy, geometries, mAllowCircle);
				}
			});
		}

		// route clicks from the overlay to the item view
		getView().findViewById(R.id.mapOverlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Forwards overlay taps to the item view, so they reach the click handler above
				// that starts the map picker.
				getView().performClick();
			}
		});

		// Update the map on layout.
		mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						try
						{
							// updateMap returns early while the view has no size, so this callback
							// repeats the redraw once layout has given it one.
							if (mMap != null)
								updateMap(mMap, getValue());
						}
						catch (IllegalStateException e)
						{
							Log.w(TAG, "onGlobalLayout: " + e.toString(), e);
						}
					}
				}
		);
	}

	// Without a value, listen for location fixes to use as the center
	// of the map.
	@Override
	public void setupComplete(boolean isClone)
	{
		super.setupComplete(isClone);
		// Clones, items that already hold a value and items without a BaseActivity keep their
		// value and don't listen for fixes.
		if (getValue() == null && !isClone && mBaseActivity != null)
		{
			Log.d(TAG, "setupComplete: requesting location");
			mBaseActivity.addLocationListener(this);
		}
	}

	private void setupMap(GoogleMap map)
	{
		Log.d(TAG, "setupMap");
		mMap = map;

		// The overlay exists only after the map is ready; a value set earlier is drawn here, as
		// long as the view already has a size.
		mGeometry = new GeoJsonMapOverlay(mContext, map).setLabel(TAG);
		if (getValue() != null)
			updateMap(map, getValue());

		final MapScaleOverlay mapScaleOverlay = new MapScaleOverlay(mContext, map, TAG);
		ViewGroup overlayLayout = getView().findViewById(R.id.mapOverlay);
		overlayLayout.addView(mapScaleOverlay);

		// The scale bar is redrawn while the camera moves and again when it comes to rest, so its
		// length follows the zoom.
		map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove()
			{
				mapScaleOverlay.postInvalidate();
			}
		});
		map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle()
			{
				mapScaleOverlay.postInvalidate();
			}
		});
	}

	@Override
	public void parse(XmlPullParser parser)
			throws XmlPullParserException {
		// Without a MapHelper the item has nothing to send clicks to, so only items marked mock
		// may be used outside a BaseActivity.
		boolean isMock = "true".equalsIgnoreCase(
				parser.getAttributeValue(null, "mock"));
		if ((mMapHelper == null) && !isMock)
			throw new IllegalStateException("must either be mock or use a BaseActivity context");

		float aspectRatio = DEFAULT_ASPECT_RATIO;
		String aspectRatioAttribute = parser.getAttributeValue(null, "aspectRatio");
		if (aspectRatioAttribute != null)
			aspectRatio = Float.parseFloat(aspectRatioAttribute);
		enforceAspectRatio(mMapView, aspectRatio);

		// Process other attributes.
		mAllowCircle = "true".equalsIgnoreCase(
				parser.getAttributeValue(null, "allowCircle"));
		mLinkRadiusFormItemId = parser.getAttributeValue(null, "linkRadius");

		// The item-specific attributes are read before the base class parses the rest of the
		// element.
		super.parse(parser);
	}

	public String getLinkRadiusFormItemId()
	{
		return mLinkRadiusFormItemId;
	}

	@Override
	public synchronized void setValue(String value)
	{
		// The map is redrawn from the incoming value before it is stored, because updateMap works
		// on the value passed in, not on getValue().
		if (mMap != null)
			updateMap(mMap, value);
		super.setValue(value);
	}

	@Override
	public String getDisplayValue()
	{
		// Display human readable value(s).
		String value = getValue();
		Log.d(TAG, "getDisplayValue: '" + value + "'");
		if (value == null)
			return null;

		// Prefers the centre of the drawn geometry's bounds over the stored location, so a polygon
		// is labelled by its middle.
		LatLngBounds bounds = mGeometry != null ? mGeometry.getBounds() : null;
		LatLng latLng = null;
		if (bounds != null)
			latLng = bounds.getCenter();
		else
		{
			try {
				latLng = getLocation(value);
			} catch (JSONException e) {
				Log.w(TAG, "bad json '" + value + "'");
			}
		}

		StringBuilder sb = new StringBuilder();
		if (latLng != null)
		{
			// At most five decimals, e.g. 47.6062095 formats as "47.60621".
			DecimalFormat df = new DecimalFormat("#.#####");
			sb.append(df.format(latLng.latitude) + ", "
					+ df.format(latLng.longitude));
		}

		double area = mGeometry != null ? mGeometry.getArea() : 0.0;
		if (area > 0)
		{
			// The area is rounded to whole square metres and grouped by locale, e.g. 1234.6
			// becomes "1,235" in an English locale.
			String areaText = NumberFormat.getInstance().format(Math.round(area));
			sb.append(" (area ").append(areaText).append(" m&sup2)");
		}

		return sb.toString();
	}

	/**
	 * Builds the complete value from scratch; the location is left out when it is null or has a
	 * NaN part, and the area is recomputed by loading the geometries into the overlay.
	 */
	private void updateValue(LatLng latLng, float accuracy, JSONArray geometries)
	{
		JSONObject json = new JSONObject();
		try
		{
			if (latLng != null
					&& !Double.isNaN(latLng.latitude)
					&& !Double.isNaN(latLng.longitude))
			{
				JSONObject location = new JSONObject();
				location.put("lat", latLng.latitude);
				location.put("lng", latLng.longitude);
				location.put("accuracy", accuracy);
				json.put("location", location);
			}

			// Android's JSONObject.put with a null value removes the key, so null geometries leave
			// no "geometries" entry.
			json.put("geometries", geometries);

			if (mGeometry != null)
			{
				mGeometry.clear();
				if (geometries != null)
					mGeometry.addAll(geometries);
				double area = mGeometry.getArea();
				json.put("area", area);
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.toString(), e);
			throw new RuntimeException(e);
		}

		String value = json.toString();
		Log.d(TAG, "updateValue: value " + value);
		setValue(value);
	}

	@Override
	public synchronized void onMapResult(LatLng latLng, float accuracy, JSONArray geometries)
	{
		Log.d(TAG, "onMapResult: " + (geometries != null ? geometries.length() : 0) + " geometries");

		// Stop listening for location now that a map result has arrived.
		((BaseActivity)mContext).removeLocationListener(this);

		// The location listener is removed first, so a later fix cannot overwrite the value the
		// user picked.
		updateValue(latLng, accuracy, geometries);

		if (mMap != null)
			mBaseActivity.updateMapWithConfig(mMapView, mMap);
	}

	@Override
	public void onMapError(String message)
	{
		// Failures from the map picker only show a toast; the stored value stays as it was.
		Log.d(TAG, "onMapResult: error '" + message + "'");
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Clears the overlay, draws the value's geometries (or a single point at its location when
	 * none are stored), then moves the camera to frame them.
	 */
	private synchronized void updateMap(GoogleMap map, String value)
	{
		// Skip until the map view has been laid out; the camera
		// update needs the view size.
		if ((mMapView.getWidth() <= 0) || (mMapView.getHeight() <= 0))
		{
			Log.d(TAG, "updateMap: awaiting layout, skipping");
			return;
		}

		if (value == null)
		{
			Log.d(TAG, "updateMap: null value, skipping");
			return;
		}

		LatLng location;
		try {
			location = getLocation(value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		if (mGeometry != null)
		{
			mGeometry.clear();
			try
			{
				JSONObject json = new JSONObject(value);
				JSONArray geometries = json.optJSONArray("geometries");
				if (geometries != null)
				{
					Log.d(TAG, "updateMap: geometry with " + geometries.length() + " items");
					mGeometry.addAll(geometries);
				}
				else if (location != null)
				{
					// handle the case when geometries are missing
					Log.d(TAG, "updateMap: no geometry, creating point at location");
					mGeometry.addPoint(location);
				}
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
		}

		CameraUpdate cameraUpdate = null;
		LatLngBounds bounds = null;
		double diagonal = 0.0;
		// The diagonal is measured in metres; a single point gives zero-size bounds and a diagonal
		// of 0.
		if (mGeometry != null && ((bounds = mGeometry.getBounds()) != null))
			diagonal = SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest);
		if ((bounds != null) && (diagonal > 0.0)) {
			Log.d(TAG, "updateMap: using bounds");
			// Padding is a tenth of the shorter side, e.g. a 600 by 400 px view gives 40 px on
			// each edge.
			int viewSize = Math.min(mMapView.getWidth(), mMapView.getHeight());
			int padding = viewSize / 10;
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		} else {
			Log.d(TAG, "updateMap: no bounds, using location");
			// With no usable bounds, the camera centres on the stored location at the zoom level
			// MapHelper has kept.
			float zoom = MapHelper.getPersistentZoomLevel(mContext);
			cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, zoom);
		}

		// moveCamera can throw NullPointerException; log it and go on.
		try
		{
			map.moveCamera(cameraUpdate);
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, "updateMap: moveCamera " + e.toString());
		}
	}

	/**
	 * Returns null when there is no value or no "location" key; malformed JSON or a location
	 * without lat/lng throws JSONException.
	 */
	public static LatLng getLocation(String value) throws JSONException
	{
		if (value == null)
			return null;

		JSONObject json = new JSONObject(value);
		if (!json.has("location"))
			return null;
		JSONObject location = json.getJSONObject("location");
		return new LatLng(
				location.getDouble("lat"),
				location.getDouble("lng"));
	}

	/**
	 * Returns -1 when there is no value or no location, so callers can tell a missing accuracy
	 * from a real one.
	 */
	public static float getAccuracy(String value) throws JSONException
	{
		if (value == null)
			return -1;
		JSONObject json = new JSONObject(value);
		if (!json.has("location"))
			return -1;
		JSONObject location = json.getJSONObject("location");
		return (float)location.getDouble("accuracy");
	}

	/**
	 * Returns -1 when there is no value or no "area" key, the same convention as getAccuracy.
	 */
	public static float getArea(String value) throws JSONException
	{
		if (value == null)
			return -1;
		JSONObject json = new JSONObject(value);
		if (!json.has("area"))
			return -1;
		return (float)json.getDouble("area");
	}

	/**
	 * A circle is a GeoJSON Point with a third coordinate holding the radius, e.g. [lng, lat, 25]
	 * gives 25. Only the first such Point counts; plain two-coordinate Points and other types are
	 * skipped.
	 */
	public float getRadius(float defaultRadius) throws JSONException
	{
		String value = getValue();
		if (value == null)
		{
			Log.d(TAG, "getRadius: no value, using default radius");
			return defaultRadius;
		}
		else
		{
			JSONObject json = new JSONObject(value);
			if (!json.has("geometries"))
			{
				Log.d(TAG, "getRadius: no geometries, using default radius");
				return defaultRadius;
			}

			JSONArray geometries = json.getJSONArray("geometries");
			for (int ii = 0; ii < geometries.length(); ++ii)
			{
				JSONObject geometry = geometries.getJSONObject(ii);
				if (!"Point".equalsIgnoreCase(
						geometry.getString("type")))
				{
					Log.d(TAG, "getRadius: geometry not Point, skipping");
					continue;
				}

				JSONArray coordinates = geometry.getJSONArray("coordinates");
				if (coordinates.length() != 3)
				{
					// Ignore any point that isn't a circle.
					Log.d(TAG, "getRadius: geometry Point not a circle, skipping");
					continue;
				}

				float radius = (float)coordinates.getDouble(2);
				Log.d(TAG, "getRadius: found circle with radius " + radius);
				return radius;
			}

			Log.d(TAG, "getRadius: no Point, using default radius");
			return defaultRadius;
		}
	}

	// Update the first circle with the specified radius, adding one if none exists.
	public void setRadius(float radius, boolean forceNewLocation) throws JSONException
	{
		String value = getValue();
		// Starts from an empty object when there is no value, so a first call creates a value that
		// holds only the circle.
		JSONObject json = value != null ? new JSONObject(value) : new JSONObject();
		JSONArray geometries = json.optJSONArray("geometries");
		if (geometries == null)
		{
			geometries = new JSONArray();
			json.put("geometries", geometries);
		}

		JSONObject circleGeometry = null;
		JSONArray coordinates = null;
		// Finds the first three-coordinate Point, the same one getRadius reads, so both methods
		// work on one circle.
		for (int ii = 0; ii < geometries.length(); ++ii)
		{
			JSONObject geometry = geometries.getJSONObject(ii);
			if (!"Point".equalsIgnoreCase(
					geometry.getString("type")))
				continue;
			coordinates = geometry.getJSONArray("coordinates");
			if (coordinates.length() != 3)
				continue;
			// Update the first circle found.
			circleGeometry = geometry;
			break;
		}

		if (circleGeometry == null)
		{
			// Found no circle. Add it.
			coordinates = new JSONArray();
			// A new circle starts at (0,0), which the check below treats as unplaced and moves to
			// the current location.
			coordinates.put(0);
			coordinates.put(0);
			coordinates.put(0);
			JSONObject geometry = new JSONObject();
			geometry.put("type", "Point");
			geometry.put("coordinates", coordinates);
			geometries.put(geometry);
		}

		if (forceNewLocation
				|| ((coordinates.getDouble(0) == 0.0)
				&& (coordinates.getDouble(1) == 0.0)))
		{
			// Forced, or coords are at (0,0). Replace with current location.
			LatLng newCenter = getLocation(getValue());
			// GeoJSON order is longitude then latitude; with no stored location, the centre stays
			// at (0,0).
			double lat = (newCenter != null) ? newCenter.latitude : 0.0;
			double lng = (newCenter != null) ? newCenter.longitude : 0.0;
			coordinates.put(0, lng);
			coordinates.put(1, lat);
		}

		// The radius overwrites the third coordinate; setValue then redraws the map from the
		// edited JSON.
		coordinates.put(2, radius);
		value = json.toString();

		Log.d(TAG, "setRadius(" + radius + ", " + forceNewLocation + "): " + value);
		setValue(value);
	}

	/**
	 * Each accepted fix becomes the value's location while existing geometries are kept, so a
	 * drawn shape survives a location update.
	 */
	@Override
	public void onLocationChanged(Location location, boolean geotag)
	{
		// Stop after a limited number of updates; a geotag is
		// applied once and ends further updates.
		if (geotag)
		{
			Log.d(TAG, "onLocationChanged: geotag");
			mLocationUpdatesRemaining = 0;
		}
		else
		{
			if (mLocationUpdatesRemaining <= 0)
				return;
			else
				--mLocationUpdatesRemaining;
		}

		// Geotag fixes always pass; ordinary fixes are dropped once the count has run out, so at
		// most 20 of them change the value.
		Log.d(TAG, "onLocationChanged: injecting fake map result (" + mLocationUpdatesRemaining + ")");

		LatLng latLng = new LatLng(
				location.getLatitude(),
				location.getLongitude());
		String value = getValue(); // existing geometry if any
		JSONArray geometries = null;
		if (value != null)
		{
			try {
				JSONObject json = new JSONObject(value);
				// Converts old-style values the same way the click handler does, so updateValue
				// receives the geometries form.
				if (GeoJsonMapOverlay.isOldStyleJson(json))
				{
					Log.d(TAG, "onClick: converting old style polygon");
					geometries = new JSONArray();
					JSONObject geometry = GeoJsonMapOverlay.convertOldStyleJson(json);
					geometries.put(geometry);
				}
				else
					geometries = json.optJSONArray("geometries");
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		updateValue(latLng, location.getAccuracy(), geometries);

		// If there's an attached circle, update its radius.
		try
		{
			// NaN marks that no circle exists; when one does, setRadius moves a circle still at
			// (0,0) to this fix.
			float radius = getRadius(Float.NaN);
			if (!Float.isNaN(radius))
				setRadius(radius, getValue() == null);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
}
