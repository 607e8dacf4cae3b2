/*
 * Lets a calling activity open a map screen where the user picks a location and draws geometries,
 * then routes the result back to a listener chosen by request code. A caller gets a code from
 * allocRequestCode, registers a listener with setMapResultListener, and calls fetch, which packs
 * the initial location, accuracy, GeoJSON array and circle flag into intent extras and starts
 * MapActivity for a result. The host activity must forward onActivityResult here, which reads the
 * same extra keys back and calls onMapResult or onMapError. MapActivity shows a read-only
 * organization-regions layer under an editable drawing layer, tracks device location, and stores
 * the zoom in shared preferences so later maps open at the same zoom.
 */
package org.evbevia.observerpro.modules;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.interfaces.IOnActivityResultListener;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.GeoJsonMapOverlay;
import org.evbevia.observerpro.util.MapScaleOverlay;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper to display a Map in an activity.
 */
public class MapHelper implements IOnActivityResultListener {
	/**
	 * Also used as the shared preferences file name, so renaming this class moves the stored zoom
	 * to a new file and the saved value is lost.
	 */
	private static final String TAG = MapHelper.class.getSimpleName();
	public static final int DEFAULT_ZOOM_LEVEL = 14;
	public static final int PROJECT_ZOOM_LEVEL = 12;

	/**
	 * Get the persistent zoom level, used to try to keep the zoom level
	 * consistent between different maps.
	 * @return stored zoom level, or DEFAULT_ZOOM_LEVEL if none.
	 */
	public static float getPersistentZoomLevel(Context context) {
		// The "zoom" key is shared with setPersistentZoomLevel; a missing file or key yields
		// DEFAULT_ZOOM_LEVEL.
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		float zoom = prefs.getFloat("zoom", DEFAULT_ZOOM_LEVEL);
		Log.d(TAG, "getPersistentZoomLevel: " + zoom);
		return zoom;
	}

	/**
	 * Written with apply, so the value is saved in the background; MapActivity calls this on each
	 * zoom change after the first one it observes, and focusLocation reads it back.
	 */
	public static void setPersistentZoomLevel(Context context, float zoom) {
		Log.d(TAG, "setPersistentZoomLevel: " + zoom);
		SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
		editor.putFloat("zoom", zoom);
		editor.apply();
	}

	/**
	 * Messages delivered through onMapError; NO_MAP is sent when the map instance cannot be
	 * obtained.
	 */
	public static final class ERROR_MESSAGES {
		public static final String NO_MAP = "Map not available";
	}

	/**
	 * Request codes count up from 1900; each code maps to at most one listener.
	 */
	public MapHelper() {
		mNextRequestCode = 1900;
		mListeners = new TreeMap<>();
	}

	/**
	 * In onMapResult, location is null when no position was known or drawn, accuracy is -1 when
	 * absent, and geojson is null when nothing was drawn.
	 */
	public interface MapResultListener {
		void onMapResult(LatLng location, float accuracy, JSONArray geojson);
		void onMapError(String errorMessage);
	}

	/**
	 * Allocate a request code not already allocated by this helper.
	 */
	public int allocRequestCode() {
		// Post-increment returns the current value then advances it: the first call gives 1900,
		// the second 1901; uniqueness holds only among codes from this instance.
		return mNextRequestCode++;
	}

	/**
	 * Register a listener for the given request code.  Be sure to use {@link #allocRequestCode}
	 * to guarantee uniqueness of the request code.
	 */
	public void setMapResultListener(int requestCode, MapResultListener listener) {
		// A second registration for the same code throws; nothing in this class removes a
		// listener, so each code stays bound to its first listener.
		if (mListeners.containsKey(requestCode)) {
			throw new IllegalStateException("Listener already registered for request code '" + requestCode + "'");
		}
		if (listener == null) {
			throw new IllegalArgumentException("null listener");
		}
		mListeners.put(requestCode, listener);
	}

	private static final String INTENT_EXTRA_LOCATION = "location";
	private static final String INTENT_EXTRA_GEOJSON = "geojson";
	private static final String INTENT_EXTRA_ERROR_MESSAGE = "errorMessage";
	private static final String INTENT_EXTRA_ACCURACY = "accuracy";
	private static final String INTENT_EXTRA_ALLOW_CIRCLE = "allowCircle";

	/**
	 * Requires a listener already registered for requestCode. A NaN accuracy means unknown and
	 * leaves the extra out, so MapActivity keeps its default of -1; the location travels as a
	 * two-element latitude/longitude array and the geometries as a JSON string.
	 */
	public void fetch(int requestCode, Activity activity, @Nullable LatLng initialLocation,
					  float accuracyMeters, @Nullable JSONArray geojson, boolean allowCircle) {

		MapResultListener listener = mListeners.get(requestCode);
		if (listener == null) {
			throw new IllegalStateException("must set listener before show");
		}

		if (activity == null) {
			throw new IllegalArgumentException("bad activity");
		}

		Intent intent = new Intent(activity, MapActivity.class);
		if (initialLocation != null) {
			double[] latlng = { initialLocation.latitude, initialLocation.longitude };
			intent.putExtra(INTENT_EXTRA_LOCATION, latlng);
		}
		// NaN never equals itself, so an explicit isNaN test is needed to detect it.
		if (!Float.isNaN(accuracyMeters)) {
			intent.putExtra(INTENT_EXTRA_ACCURACY, accuracyMeters);
		}
		if (geojson != null) {
			intent.putExtra(INTENT_EXTRA_GEOJSON, geojson.toString());
		}
		intent.putExtra(INTENT_EXTRA_ALLOW_CIRCLE, allowCircle);

		Log.d(TAG, "fetch with " + (geojson != null ? geojson.length() : 0) + " geometries");
		// The outcome arrives later through onActivityResult, and only if the host activity
		// forwards its results to this helper.
		activity.startActivityForResult(intent, requestCode);

		// Result will come back to onActivityResult.
	}

	/**
	 * Next code handed out by allocRequestCode.
	 */
	private int mNextRequestCode;
	@NonNull
	private final Map<Integer, MapResultListener> mListeners;

	/**
	 * @return true if this was a map result.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false for an unknown code lets the host pass the result on to other handlers.
		MapResultListener listener = mListeners.get(requestCode);
		if (listener == null) {
			return false; // not intended for us.
		}
		Log.d(TAG, "onActivityResult: matching request code");

		// The result code is never examined; absent data counts as a cancel and no listener
		// callback is made.
		if (data == null) {
			return true; // user cancelled
		}
		String errorMessage = data.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);
		// An error message takes precedence: no location or geometry is delivered alongside it.
		if (errorMessage != null) {
			listener.onMapError(errorMessage);
			return true;
		}
		LatLng location = null;
		// The location must be a two-element double array, as written by saveAndExit; any other
		// shape throws instead of reaching the listener.
		if (data.hasExtra(INTENT_EXTRA_LOCATION)) {
			double[] latlng = data.getDoubleArrayExtra(INTENT_EXTRA_LOCATION);
			if (latlng == null) {
				throw new IllegalArgumentException("location not a double array");
			}
			if (latlng.length != 2) {
				throw new IllegalStateException("bad location size: " + latlng.length);
			}
			location = new LatLng(latlng[0], latlng[1]);
		}
		// Defaults to -1 when MapActivity had no location to report.
		float accuracy = data.getFloatExtra(INTENT_EXTRA_ACCURACY, -1);
		JSONArray geometries = null;
		if (data.hasExtra(INTENT_EXTRA_GEOJSON)) {
			String geometryString = data.getStringExtra(INTENT_EXTRA_GEOJSON);
			try {
				// The string was produced by JSONArray.toString in MapActivity, so a parse failure
				// is wrapped in an unchecked exception.
				geometries = new JSONArray(geometryString);
			} catch (JSONException e) {
				throw new RuntimeException(e); // shouldn't happen.
			}
		}

		listener.onMapResult(location, accuracy, geometries);
		return true;
	}

	public static class MapActivity extends BaseActivity {
		private MapView mMapView;
		/**
		 * Null means the next location fix should move the camera there; set from the intent, from
		 * accepted fixes, by the my-location button and by saveAndExit.
		 */
		private LatLng mLastReportedLocation = null;
		private float mLastReportedAccuracy = -1;

		// Overlay intended for user to draw a map region.
		@Nullable
		private GeoJsonMapOverlay mDrawGeometry = null;

		// Overlay displaying organization regions
		@Nullable
		private GeoJsonMapOverlay mOrganizationRegions = null;

		/**
		 * The -1 sentinel makes the first zoom observation only record the value without
		 * persisting it.
		 */
		private float mLastZoom = -1;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.map);
			setHelp(getString(R.string.title_map));
			setHeaderTitle(getString(R.string.title_map));
			setFooterButtons(R.string.button_ok);

			mMapView = findViewById(R.id.map);
			bindMapView(mMapView);
			Log.d(TAG, "onCreate.getMapAsync");
			// setupMap runs later, once the map is ready; until then the overlay fields stay null.
			mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					Log.d(TAG, "onCreate.onMapReady");
					setupMap(googleMap);
				}
			});

			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// If GPS is off, the dialog offers to open location settings; cancelling just
			// dismisses it and the map stays usable.
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.maphelper_enableGps)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					})
				.show();
			}
		}

		/**
		 * Reused on every camera move and idle. The first call records the zoom; later changes
		 * persist it and show it rounded, e.g. 13.6 shows as 14. It then measures the visible
		 * width along the bottom edge and the height along the left edge in meters and passes both
		 * to the drawing layer.
		 */
		private final OnMapReadyCallback mUpdateZoomToastOnMapReadyCallback = new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				TextView zoomLevel = findViewById(R.id.zoomLevelDisplay);
				float zoom = googleMap.getCameraPosition().zoom;
				Log.d(TAG, "mUpdateZoomToastOnMapReadyCallback.onMapReady: zoom=" + zoom + " lastZoom=" + mLastZoom);
				// Exact float comparison means pure pans, which leave the zoom unchanged, skip the
				// preferences write.
				if (zoom != mLastZoom) {
					if (mLastZoom != -1) {
						setPersistentZoomLevel(MapActivity.this, zoom);
						zoomLevel.setText(String.format(MapActivity.this.getString(R.string.zoomValue), Math.round(zoom)));
					}
					mLastZoom = zoom;
				}

				VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
				double widthMeters = SphericalUtil.computeDistanceBetween(vr.nearLeft, vr.nearRight);
				double heightMeters = SphericalUtil.computeDistanceBetween(vr.nearLeft, vr.farLeft);
				mDrawGeometry.setVisibleMeters(widthMeters, heightMeters);
			}
		};

		private void updateZoomToast() {
			// Asking the ready map view again hands the same map instance to the shared callback.
			mMapView.getMapAsync(mUpdateZoomToastOnMapReadyCallback);
		}

		private void setupMap(@Nullable final GoogleMap googleMap) {
			Log.d(TAG, "setupMap");
			// Without a map the activity ends at once, returning NO_MAP to the caller.
			if (googleMap == null) {
				saveAndExit(ERROR_MESSAGES.NO_MAP);
				return;
			}

			// Map overlay, directly on top of map view
			final MapScaleOverlay overlay = new MapScaleOverlay(this, googleMap, TAG);
			ViewGroup parent = findViewById(R.id.mapOverlay);
			parent.addView(overlay);

			// Both move and idle events refresh the zoom label and redraw the scale overlay; idle
			// covers a pan that ends without zooming.
			googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
				@Override
				public void onCameraMove() {
					updateZoomToast();
					overlay.postInvalidate();
				}
			});
			googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
				@Override
				public void onCameraIdle() {
					updateZoomToast(); // When there's no zoom movement, but location did change.
					overlay.postInvalidate();
				}
			});

			// Set directly because no camera event has fired yet to fill the label.
			float zoomLevel = googleMap.getCameraPosition().zoom;
			((TextView) findViewById(R.id.zoomLevelDisplay)).setText(String.format(getString(R.string.zoomValue), Math.round(zoomLevel)));

			String organizationId = EvbeviaUserUtil.getOrganizationId(this);
			JSONArray orgRegions = EvbeviaUserUtil.getOrganizationRegions(this, organizationId);
			if (orgRegions != null) {
				Log.d(TAG, "setupMap: Adding organization regions");
				int color = ContextCompat.getColor(this, R.color.map_organizationRegion);
				// Regions sit at z-index 2 and are immutable, below the editable drawing layer at
				// z-index 3.
				mOrganizationRegions = new GeoJsonMapOverlay(this, googleMap)
						.setLabel("OrganizationRegions")
						.setZIndex(2)
						.setDefaultColor(color, false)
						.setMutable(false);
				try {
					mOrganizationRegions.addAll(orgRegions);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				} catch (OutOfMemoryError e) {
					Log.w(TAG, "setupMap: out of memory trying to load organization regions, removing them");
					if (mOrganizationRegions != null) {
						mOrganizationRegions.clear();
						mOrganizationRegions = null;
					}
				}
			}

			// Defaults to false when the caller did not set the flag.
			boolean allowCircle = getIntent().getBooleanExtra(INTENT_EXTRA_ALLOW_CIRCLE, false);
			Log.d(TAG, "setupMap: Adding draw layer");
			mDrawGeometry = new GeoJsonMapOverlay(this, googleMap)
				.setLabel("DrawGeometry")
				.setZIndex(3)
				.setMutable(true)
				.setAllowCircle(allowCircle)
				.attachButtons(findViewById(R.id.map_header_drawing));

			// The drawing layer handles long clicks, marker clicks and marker drags, which are the
			// gestures used to edit geometry.
			googleMap.setOnMapLongClickListener(mDrawGeometry);
			googleMap.setOnMarkerClickListener(mDrawGeometry);
			googleMap.setOnMarkerDragListener(mDrawGeometry);

			// Geometries passed in by fetch are loaded into the editable layer so the user can
			// change them.
			if (getIntent().hasExtra(INTENT_EXTRA_GEOJSON)) {
				String geometryString = getIntent().getStringExtra(INTENT_EXTRA_GEOJSON);
				try {
					JSONArray geometries = new JSONArray(geometryString);
					Log.d(TAG, "setupMap: Adding " + geometries.length() + " geometries");
					mDrawGeometry.addAll(geometries);
				} catch (JSONException e) {
					throw new RuntimeException(e); // shouldn't happen.
				}
			}

			List<Marker> markers = null;
			if (mDrawGeometry != null) {
				markers = mDrawGeometry.getMarkers();
			}
			bindMapConfig(mMapView, googleMap, findViewById(R.id.map_header_config), markers);
			googleMap.setMyLocationEnabled(true);

			// Set initial location
			if (getIntent().hasExtra(INTENT_EXTRA_LOCATION)) {
				double[] latlng = getIntent().getDoubleArrayExtra(INTENT_EXTRA_LOCATION);
				if (latlng == null) {
					throw new IllegalArgumentException("location not a double array");
				}
				if (latlng.length != 2) {
					throw new IllegalStateException("bad location size: " + latlng.length);
				}
				LatLng location = new LatLng(latlng[0], latlng[1]);
				Log.d(TAG, "setupMap: setting location [" + location.latitude + ", " + location.longitude + "]");
				mLastReportedLocation = location;
				focusLocation(googleMap, location);
			}
			if (getIntent().hasExtra(INTENT_EXTRA_ACCURACY)) {
				// The fallback argument is the current value, -1, though it only applies if the
				// extra exists.
				float accuracy = getIntent().getFloatExtra(INTENT_EXTRA_ACCURACY, mLastReportedAccuracy);
				Log.d(TAG, "setupMap: setting accuracy " + accuracy);
				mLastReportedAccuracy = accuracy;
			}

			googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
				@Override
				public boolean onMyLocationButtonClick() {
					// Clearing the location makes the next fix refocus the camera; returning false
					// also lets the map run its own move to the current location.
					mLastReportedLocation = null; // tell location listener to move us to current location
					return false; // if true, the camera won't move to the current location.
				}
			});

			// A fix replaces the reported location only when within max(last accuracy, fix
			// accuracy) + 10 meters of it. With last accuracy 20 and fix accuracy 5, a fix 25 m
			// away is accepted (25 < 30) but one 40 m away is not, so a location chosen by the
			// caller is kept. With no reported location the distance stays 0 and the fix is always
			// taken.
			addLocationListener(new SimpleLocationListener() {
				@Override
				public void onLocationChanged(Location location, boolean isUserRequest) {
					LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
					boolean focusedNow = (mLastReportedLocation == null);
					if (focusedNow) {
						focusLocation(googleMap, latLng);
					}

					double dist = 0;
					if (mLastReportedLocation != null) {
						dist = SphericalUtil.computeDistanceBetween(latLng, mLastReportedLocation);
					}
					if (dist < Math.max(mLastReportedAccuracy, location.getAccuracy()) + 10) {
						Log.d(TAG, "setupMap.onLocationChanged: updating, distance " + dist);
						mLastReportedLocation = latLng;
						mLastReportedAccuracy = location.getAccuracy();
					}

					// The drawing layer gets every fix, accepted or not.
					mDrawGeometry.setCurrentLocation(latLng);
				}
			});
		}

		private void focusLocation(GoogleMap googleMap, LatLng latLng) {
			// Opening at the persisted zoom keeps the zoom consistent between maps.
			float zoom = getPersistentZoomLevel(this);
			Log.d(TAG, "focusLocation: " + latLng.latitude + ", " + latLng.longitude + " @ " + zoom);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Each layer is stored under its own key; a layer not yet created, or dropped for lack
			// of memory, is skipped.
			if (mOrganizationRegions != null) {
				mOrganizationRegions.saveInstanceState(outState, "mOrganizationRegions");
			}
			if (mDrawGeometry != null) {
				mDrawGeometry.saveInstanceState(outState, "mDrawGeometry");
			}
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			// Only layers already created by setupMap at this point receive their saved state.
			if (mOrganizationRegions != null) {
				mOrganizationRegions.restoreInstanceState(savedInstanceState, "mOrganizationRegions");
			}
			if (mDrawGeometry != null) {
				mDrawGeometry.restoreInstanceState(savedInstanceState, "mDrawGeometry");
			}
		}

		@Override
		protected void saveAndExit(@Nullable String errorMessage) {
			Log.d(TAG, "saveAndExit");
			// A non-empty drawing replaces the reported location with its label location, which
			// may be null; the accuracy from the last fix is kept.
			if (mDrawGeometry != null && !mDrawGeometry.isEmpty()) {
				LatLng drawnMarker = mDrawGeometry.getLabelLocation();
				String lastString = "null";
				if (mLastReportedLocation != null) {
					lastString = mLastReportedLocation.toString();
				}
				String newString = "null";
				if (drawnMarker != null) {
					newString = drawnMarker.toString();
				}
				Log.d(TAG, "saveAndExit: updating location from " + lastString + " to " + newString);
				mLastReportedLocation = drawnMarker;
			}

			Intent resultData = new Intent();

			if (errorMessage != null) {
				resultData.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorMessage);
			}
			// Accuracy is sent only together with a location, so the receiver defaults it to -1
			// otherwise.
			if (mLastReportedLocation != null) {
				double[] location = { mLastReportedLocation.latitude, mLastReportedLocation.longitude };
				resultData.putExtra(INTENT_EXTRA_LOCATION, location);
				resultData.putExtra(INTENT_EXTRA_ACCURACY, mLastReportedAccuracy);
			}
			if (mDrawGeometry != null) {
				JSONArray geometries;
				try {
					geometries = mDrawGeometry.getAll();
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				// An empty drawing sends no geometry extra, so the listener receives null rather
				// than an empty array.
				if (geometries.length() > 0) {
					resultData.putExtra(INTENT_EXTRA_GEOJSON, geometries.toString());
				}
			}

			// onActivityResult ignores the result code and decides the outcome from the extras
			// alone.
			setResult(RESULT_CANCELED, resultData);
			finish();
		}
	}
}
