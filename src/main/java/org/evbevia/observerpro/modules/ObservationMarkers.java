/*
 * Places observation markers and their geometries on a Google map, loading them on a worker thread
 * and adding them through a Handler. refresh clears the previous markers and overlays, then starts
 * a thread that reads local observations from the database and then the listed project
 * observations. Each observation becomes a MarkerState holding its position, icon, color and
 * optional GeoJSON. Each state goes into a three-slot blocking queue together with one handler
 * message, and handleMessage polls it and adds the marker and geometry to the map. Marker ids are
 * mapped to observation ids for later lookups, and cancel stops the worker and drops anything
 * still queued.
 */
package org.evbevia.observerpro.modules;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.data.ProjectObservations;
import org.evbevia.observerpro.util.ColorUtil;
import org.evbevia.observerpro.util.GeoJsonMapOverlay;
import org.evbevia.observerpro.util.GeoJsonUtil;
import org.evbevia.observerpro.util.MarkerUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObservationMarkers {

	private static final String TAG = ObservationMarkers.class.getSimpleName();

	/**
	 * One marker's data, built on the worker thread and consumed once by addToMap; mGeoJson and
	 * mGeoColor stay null and 0 when the observation has no geometry.
	 */
	private static final class MarkerState {
		MarkerOptions mMarkerOptions;
		long mObservationId;
		GeoJsonMapOverlay mGeoOverlay = null;
		JSONObject mGeoJson = null;
		int mGeoColor = 0;
	}

	private final Context mContext;
	private final SQLiteDatabase mDatabase;
	private Thread mRefreshThread = null;

	private final List<Marker> mMarkers = new ArrayList<>();
	/**
	 * Keyed by the map's marker id; project observations are stored with a negated id, so project
	 * observation 42 is recorded as -42.
	 */
	private final Map<String, Long> mMarkerIdToObservationId = new TreeMap<>();

	private final int mDefaultObservationMarkerColor;
	private final int mDefaultProjectPointMarkerColor;
	private final int mDefaultProjectPolygonMarkerColor;
	private final int mObservationPolygonColor;
	private final int mProjectObservationPolygonColor;

	private final MarkerUtil mMarkerUtil;
	private final ProjectObservations mProjectObservations;
	/**
	 * Looked up in array order after all local observations have been queued.
	 */
	private final long[] mProjectObservationIds;

	private GeoJsonMapOverlay mObservationPolygons;
	private GeoJsonMapOverlay mProjectPolygons;

	private GoogleMap mMap;
	private String mColorKey;

	/**
	 * Capacity 3 bounds how far the worker runs ahead of the handler: the fourth put blocks until
	 * handleMessage polls a state.
	 */
	private final LinkedBlockingQueue<MarkerState> mPendingMarkers = new LinkedBlockingQueue<>(3);

	private final int WHAT_ADD_TO_MAP = 1;
	private final Handler mAddToMapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only WHAT_ADD_TO_MAP is ever sent here; any other code is rejected.
			if (msg.what != WHAT_ADD_TO_MAP) {
				throw new IllegalArgumentException();
			}
			// Each queued state is paired with exactly one message, so one poll per message drains
			// the queue in step; after cancel clears the queue, poll returns null and the message
			// does nothing.
			MarkerState markerState = mPendingMarkers.poll();
			if (markerState != null) {
				try {
					addToMap(markerState);
				} catch (JSONException e) {
					Log.w(TAG, e.toString(), e);
				}
			}
		}
	};

	public ObservationMarkers(Context context,
	                          SQLiteDatabase database,
	                          long[] projectObservationIds) {
		mContext = context;
		mDatabase = database;
		mMarkerUtil = new MarkerUtil(context);
		mProjectObservations = new ProjectObservations(context, false);
		mProjectObservationIds = projectObservationIds;
		mDefaultObservationMarkerColor = ColorUtil
				.removeColorTransparency(ContextCompat
						.getColor(context, R.color.map_newObservationGeometries));
		mDefaultProjectPointMarkerColor = ContextCompat
				.getColor(context, R.color.map_projectSinglePointMarker);
		mDefaultProjectPolygonMarkerColor = ContextCompat
				.getColor(context, R.color.map_projectPolygonMarker);
		mObservationPolygonColor = ContextCompat
				.getColor(context, R.color.map_newObservationGeometries);
		mProjectObservationPolygonColor = ContextCompat
				.getColor(context, R.color.map_oldObservationGeometries);
	}

	/**
	 * Interrupting wakes a worker blocked in postAddToMap. join() waits until it can no longer
	 * queue states, then pending states, add messages and the finished callback are dropped.
	 */
	public void cancel() {
		if (mRefreshThread != null) {
			mRefreshThread.interrupt();
			try {
				mRefreshThread.join();
			} catch (InterruptedException e) {
				Log.w(TAG, e.toString(), e);
			}
			mRefreshThread = null;
		}
		// Removing with a null token drops every pending add message and a finished callback
		// posted before the call.
		mAddToMapHandler.removeCallbacksAndMessages(null);
		mPendingMarkers.clear();
	}

	public void refresh(GoogleMap map, String colorKey, final Runnable pRefreshFinishedCallback) {
		// A null key is allowed and makes getColor return 0, so every marker falls back to its
		// default color; an empty key is rejected.
		if (colorKey != null && colorKey.isEmpty()) {
			throw new IllegalArgumentException("empty color key");
		}

		// The worker is stopped before the old markers are removed, so it cannot add new ones on
		// top of the cleared state.
		cancel();
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		mMarkers.clear();
		mMarkerIdToObservationId.clear();
		if (mObservationPolygons != null) {
			mObservationPolygons.clear();
			mObservationPolygons = null;
		}
		if (mProjectPolygons != null) {
			mProjectPolygons.clear();
			mObservationPolygons = null;
		}

		// Observation geometries draw at z-index 4, above project geometries at 3; markers use 6
		// and 5, so both kinds sit above every polygon.
		mObservationPolygons = new GeoJsonMapOverlay(mContext, map)
				.setLabel(TAG + ".observations")
				.setZIndex(4).setMutable(false);
		mProjectPolygons = new GeoJsonMapOverlay(mContext, map)
				.setLabel(TAG + ".project")
				.setZIndex(3).setMutable(false);

		mMap = map;
		mColorKey = colorKey;

		mRefreshThread = new Thread() {
			@Override
			public void run() {
				Log.d(TAG, "refresh.run");
				// The project pass starts only after the local pass finished without interruption.
				if (!refreshObservationsAsync()) {
					Log.d(TAG, "refresh.run: refresh observations interrupted, exiting");
					return;
				}
				if (!refreshProjectObservationsAsync()) {
					Log.d(TAG, "refresh.run: refresh project observations interrupted, exiting");
					return;
				}
				Log.d(TAG, "refresh.run: finished");
				mRefreshThread = null;
				if (pRefreshFinishedCallback != null) {
					// Posting through the same handler places the callback behind every add
					// message already sent, so it runs after the last marker is on the map.
					mAddToMapHandler.post(pRefreshFinishedCallback);
				}
			}
		};
		mRefreshThread.start();
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}

	public boolean hasObservationId(Marker marker) {
		return mMarkerIdToObservationId.containsKey(marker.getId());
	}

	public long getObservationId(Marker marker) {
		Long value = mMarkerIdToObservationId.get(marker.getId());
		if (value == null) {
			throw new IllegalArgumentException("missing marker");
		}
		return value;
	}

	/**
	 * Returns false when interrupted, either between rows or while blocked on the full queue;
	 * returns true once every row has been queued or skipped.
	 */
	private boolean refreshObservationsAsync() {
		final String[] FROM = {BaseColumns._ID,
				"lat",
				"lng",
				"dirty",
				"formItemValues"};
		// Reads at most 1000 rows ordered by _ID, so markers are added in ascending id order.
		Cursor results = mDatabase.query(ObservationHelper.DATABASE_NAME,
				FROM, null, null, null, null, BaseColumns._ID, "1000");
		try {
			while (results.moveToNext()) {
				// Thread.interrupted clears the flag, which is fine because the worker exits right
				// after.
				if (Thread.interrupted()) {
					return false;
				}
				// Rows without a latitude are skipped entirely, even if their form values hold a
				// geometry.
				if (results.isNull(results.getColumnIndex("lat"))) {
					continue;
				}

				final long observationId
						= results.getLong(results.getColumnIndex(BaseColumns._ID));
				final double latitude
						= results.getDouble(results.getColumnIndex("lat"));
				final double longitude
						= results.getDouble(results.getColumnIndex("lng"));
				final boolean dirty
						= results.getInt(results.getColumnIndex("dirty")) == 1;
				final String itemValues
						= results.getString(results.getColumnIndex("formItemValues"));

				final JSONObject geoJson;
				final LatLng labelLocation;
				final int color;
				try {
					JSONObject formItemValues = new JSONObject(itemValues);
					geoJson = getGeoJson(formItemValues);
					labelLocation = getLabelLocation(geoJson);
					color = getColor(formItemValues);
				} catch (JSONException e) {
					Log.w(TAG, e.toString());
					continue;
				}

				// Fall back to lat/long if geometry isn't defined
				LatLng markerLocation = labelLocation != null
						? labelLocation
						: new LatLng(latitude, longitude);
				int markerColor = color != 0 ? color : mDefaultObservationMarkerColor;

				MarkerOptions markerOptions = new MarkerOptions()
						.position(markerLocation)
						.alpha(dirty ? 1.0f : 0.4f)
						.icon(mMarkerUtil.getMarker(markerColor))
						.anchor(0.5f, 0.5f)
						.infoWindowAnchor(0.5f, 0.5f)
						.zIndex(6);

				MarkerState markerState = new MarkerState();
				markerState.mObservationId = observationId;
				markerState.mMarkerOptions = markerOptions;
				markerState.mGeoOverlay = mObservationPolygons;
				markerState.mGeoJson = geoJson;
				markerState.mGeoColor = markerColor != 0 ? markerColor : mObservationPolygonColor;
				if (!postAddToMap(markerState)) {
					return false;
				}
			}
		} finally {
			if (results != null) {
				results.close();
			}
		}

		return true;
	}

	/**
	 * Same flow as refreshObservationsAsync but reads each id through ProjectObservations; an id
	 * whose JSON fails to load is skipped.
	 */
	private boolean refreshProjectObservationsAsync() {
		for (int i = 0; i < mProjectObservationIds.length; i++) {
			if (Thread.interrupted()) {
				Log.d(TAG, "interrupted: exiting");
				return false;
			}
			final long observationId = mProjectObservationIds[i];

			final JSONObject projectObservation;
			try {
				projectObservation = mProjectObservations.getJson(observationId);
			} catch (JSONException e) {
				Log.w(TAG, e.toString(), e);
				continue;
			}

			// Missing coordinates default to 0.0, which only matter when no geometry yields a
			// label location.
			final double latitude
					= projectObservation.optDouble("latitude", 0.0);
			final double longitude
					= projectObservation.optDouble("longitude", 0.0);

			final JSONObject geoJson;
			final LatLng labelLocation;
			final int color;
			try {
				geoJson = getGeoJson(projectObservation);
				labelLocation = getLabelLocation(geoJson);
				color = getColor(projectObservation);
			} catch (JSONException e) {
				Log.w(TAG, e.toString());
				continue;
			}

			// Fall back to lat/long if geometry isn't defined
			LatLng markerLocation = labelLocation != null
					? labelLocation
					: new LatLng(latitude, longitude);

			// An explicit color wins; otherwise an observation with a geometry gets the polygon
			// marker color and one without gets the single point color.
			int markerColor = color != 0
					? color
					: geoJson != null
					? mDefaultProjectPolygonMarkerColor
					: mDefaultProjectPointMarkerColor;

			MarkerOptions markerOptions = new MarkerOptions()
					.position(markerLocation)
					.icon(mMarkerUtil.getMarker(markerColor))
					.anchor(0.5f, 0.5f)
					.infoWindowAnchor(0.5f, 0.5f)
					.zIndex(5);

			MarkerState markerState = new MarkerState();
			// Negated so getObservationId can tell a project observation apart from a local one
			// with the same id.
			markerState.mObservationId = -observationId;
			markerState.mMarkerOptions = markerOptions;
			markerState.mGeoOverlay = mProjectPolygons;
			markerState.mGeoJson = geoJson;
			markerState.mGeoColor = markerColor != 0 ? markerColor : mProjectObservationPolygonColor;
			if (!postAddToMap(markerState)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks keys in order: an object with geometry is used as is, the first entry of geometries
	 * is wrapped as a feature, and a map string is parsed and searched again. For example, a map
	 * value of {"geometries":[g]} yields {"geometry": g}; an empty geometries array or none of
	 * these keys yields null.
	 */
	JSONObject getGeoJson(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("geometry")) {
			return jsonObject;
		} else if (jsonObject.has("geometries")) {
			JSONArray array = jsonObject.getJSONArray("geometries");
			if (array.length() > 0) {
				JSONObject first = array.getJSONObject(0);
				JSONObject feature = new JSONObject();
				feature.put("geometry", first);
				return feature;
			} else {
				return null;
			}
		} else if (jsonObject.has("map")) {
			return getGeoJson(new JSONObject(jsonObject.getString("map")));
		} else {
			return null;
		}
	}

	/**
	 * Returns 0 when there is no key, no value or a value Color.parseColor does not recognise.
	 */
	private int getColor(JSONObject jsonObject) {
		if (jsonObject != null && mColorKey != null) {
			String color = jsonObject.optString(mColorKey);
			if (color != null && !color.isEmpty()) {
				try {
					return Color.parseColor(color);
				} catch (IllegalArgumentException e) {
					// An unrecognised value counts as unset.
				}
			}
		}
		return 0;
	}

	/**
	 * Splits the geometry into simple parts and labels the one with the largest area; starting
	 * maxArea at -1 means a zero-area part is still chosen when nothing is larger. With two
	 * polygons of area 5 and 12, the 12 one is used.
	 */
	private LatLng getLabelLocation(JSONObject geoJson) {
		if (geoJson == null) {
			return null;
		}
		JSONObject geometryJson = geoJson.optJSONObject("geometry");
		if (geometryJson == null) {
			return null;
		}

		List<GeoJSONObject> simpleGeometries
				= GeoJsonUtil.extractSimpleTypes(GeoJSON.parse(geometryJson));
		if (simpleGeometries.isEmpty()) {
			return null;
		}

		GeoJSONObject labelGeometry;
		if (simpleGeometries.size() == 1) {
			labelGeometry = simpleGeometries.get(0);
		} else {
			labelGeometry = simpleGeometries.get(0);
			double maxArea = -1;
			for (GeoJSONObject geometry : simpleGeometries) {
				double area = GeoJsonUtil.getArea(geometry);
				if (area > maxArea) {
					labelGeometry = geometry;
					maxArea = area;
				}
			}
		}

		return GeoJsonUtil.getLabelLocation(labelGeometry);
	}

	/**
	 * Blocks while three states are pending; an interrupt during the wait returns false so the
	 * caller stops, and no message is sent for a state that was never queued.
	 */
	private boolean postAddToMap(MarkerState markerState) {
		try {
			mPendingMarkers.put(markerState);
		} catch (InterruptedException e) {
			return false;
		}
		mAddToMapHandler.sendMessage(mAddToMapHandler.obtainMessage(WHAT_ADD_TO_MAP));
		return true;
	}

	/**
	 * Runs on the handler's thread; the marker id is recorded before the geometry is added, and a
	 * geometry with color 0 is rejected with IllegalArgumentException.
	 */
	private void addToMap(MarkerState markerState) throws JSONException {
		Marker marker = mMap.addMarker(markerState.mMarkerOptions);
		mMarkers.add(marker);
		mMarkerIdToObservationId.put(marker.getId(), markerState.mObservationId);
		if (markerState.mGeoJson != null) {
			if (markerState.mGeoColor == 0) {
				throw new IllegalArgumentException("missing color");
			}
			markerState.mGeoOverlay.add(markerState.mGeoJson, markerState.mGeoColor);
		}
	}

}
