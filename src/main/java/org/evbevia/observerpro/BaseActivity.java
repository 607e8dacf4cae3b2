/*
 * Base for the app's screens: lazily creates per-activity helpers, hosts Google map views and
 * fused location updates, and supplies the shared header, help, footer and back/cancel behaviour.
 * Map views passed to bindMapView are kept in a list so the activity's lifecycle callbacks reach
 * each of them. The map toolbar and updateMapWithConfig share one preferences file holding map
 * type, symbology colour and the offline-tiles switch. Location fixes and injected geotags are
 * stored as the last location and pushed to registered listeners. Activity results go to the first
 * helper, in a fixed order, that claims the request code.
 */
package org.evbevia.observerpro;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.List;

import org.evbevia.observerpro.model.Project;
import org.evbevia.observerpro.modules.AudioRecordingHelper;
import org.evbevia.observerpro.modules.CameraHelper;
import org.evbevia.observerpro.modules.FormHelper;
import org.evbevia.observerpro.modules.HelpHelper;
import org.evbevia.observerpro.modules.ImageGalleryHelper;
import org.evbevia.observerpro.modules.MapHelper;
import org.evbevia.observerpro.modules.ObservationHelper;
import org.evbevia.observerpro.modules.OfflineTilesSelectionHelper;
import org.evbevia.observerpro.modules.PlantHelper;
import org.evbevia.observerpro.util.EvbeviaUserUtil;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Counter behind allocRequestCode; each call returns the current value and then increments it,
     * so codes handed out within one activity instance never repeat.
     */
    private int mNextRequestCode = 0x4c77;
    public int allocRequestCode() {
        return mNextRequestCode++;
    }

    /**
     * Kept from onCreate so bindMapView, which runs later, can pass the same restored bundle to
     * MapView.onCreate that onSaveInstanceState filled for each map.
     */
    private Bundle mOnCreateSavedInstanceState;                 // used for map life cycle

    private CameraHelper mCameraHelper = null;
    /**
     * Each helper getter below builds its helper on first request and reuses it afterwards;
     * onActivityResult skips any helper still null, so a helper never requested never sees a
     * result.
     */
    public CameraHelper getCameraHelper() {
        if (mCameraHelper == null) {
            Log.d(TAG, "Creating CameraHelper");
            mCameraHelper = new CameraHelper(this);
        }
        return mCameraHelper;
    }

    private ImageGalleryHelper mImageGalleryHelper = null;
    public ImageGalleryHelper getImageGalleryHelper() {
        if (mImageGalleryHelper == null) {
            Log.d(TAG, "Creating ImageGalleryHelper");
            mImageGalleryHelper = new ImageGalleryHelper(this);
        }
        return mImageGalleryHelper;
    }

    private FormHelper mFormHelper = null;
    public FormHelper getFormHelper() {
        if (mFormHelper == null) {
            Log.d(TAG, "Creating FormHelper");
            mFormHelper = new FormHelper();
        }
        return mFormHelper;
    }

    private MapHelper mMapHelper = null;
    public MapHelper getMapHelper() {
        if (mMapHelper == null) {
            Log.d(TAG, "Creating MapHelper");
            mMapHelper = new MapHelper();
        }
        return mMapHelper;
    }

    private PlantHelper mPlantHelper = null;
    public PlantHelper getPlantHelper() {
        if (mPlantHelper == null) {
            Log.d(TAG, "Creating PlantHelper");
            mPlantHelper = new PlantHelper();
        }
        return mPlantHelper;
    }

    private ObservationHelper mObservationHelper = null;
    public ObservationHelper getObservationHelper() {
        if (mObservationHelper == null) {
            Log.d(TAG, "Creating ObservationHelper");
            mObservationHelper = new ObservationHelper(this);
        }
        return mObservationHelper;
    }

    private AudioRecordingHelper mAudioRecordingHelper = null;
    public AudioRecordingHelper getAudioRecordingHelper() {
        if (mAudioRecordingHelper == null) {
            Log.d(TAG, "Creating AudioRecordingHelper");
            mAudioRecordingHelper = new AudioRecordingHelper(this);
        }
        return mAudioRecordingHelper;
    }

    private OfflineTilesSelectionHelper mOfflineTilesSelectionHelper = null;
    public OfflineTilesSelectionHelper getOfflineTilesSelectionHelper() {
        if (mOfflineTilesSelectionHelper == null) {
            Log.d(TAG, "Createing OfflineTilesSelectionHelper");
            mOfflineTilesSelectionHelper = new OfflineTilesSelectionHelper();
        }
        return mOfflineTilesSelectionHelper;
    }

    /**
     * Stored as the tag of each bound MapView so updateMapWithConfig can find and remove the tile
     * overlay it attached earlier to that map.
     */
    static private class MapTagData {
        TileOverlay mTileOverlay;
    }

    /**
     * Every view bound here gets the onResume, onPause, onSaveInstanceState, onLowMemory and
     * onDestroy calls this activity receives.
     */
    private final List<MapView> mMapViews = new ArrayList<>();

    /**
     * A null view is only logged and skipped, so it is neither stored nor configured.
     */
    public void bindMapView(final MapView pMapView) {
        Log.d(TAG, "bindMap view=" + (pMapView != null));

        if (pMapView == null) {
            Log.w(TAG, "bindMap: no map view, aborting");
            return;
        }

        mMapViews.add(pMapView);

        pMapView.onCreate(mOnCreateSavedInstanceState);  // required for map to load at all

        // updateMapWithConfig casts this tag, so a MapView must pass through bindMapView before
        // that method is called with it.
        pMapView.setTag(new MapTagData());

        pMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap pMap) {
                updateMapWithConfig(pMapView, pMap);
            }
        });
    }

    /**
     * Wires the toolbar controls of one map: each change is written to the shared preferences and
     * then applied to this map through updateMapWithConfig or onMapSymbologyColorChange. The
     * toolbar must contain every view looked up here.
     */
    public void bindMapConfig(final MapView pMapView, final GoogleMap pMap, final View pTopToolbar,
                              final List<Marker> pMarkers) {
        Log.d(TAG, "bindMapConfig view=" + (pMapView != null) + " map=" + (pMap != null));

        // The file is named by BaseActivity's TAG in every subclass, so all screens read and write
        // the same map settings.
        final SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // map type
        {
            final Spinner spinner = pTopToolbar.findViewById(R.id.spinnerMapType);

            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.mapTypes, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            spinner.setSelection(preferences.getInt("mapType", 0));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> pAdapterView, final View pView,
                                           final int pPosition, final long pId) {
                    // Only a position that differs from the stored one is saved and applied; a
                    // selection event matching the stored value, such as the one for the position
                    // restored above, changes nothing.
                    if (pPosition != preferences.getInt("mapType", 0)) {
                        Log.d(TAG, "mapType " + pPosition + ": " + adapter.getItem(pPosition));
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("mapType", pPosition);
                        editor.apply();
                        updateMapWithConfig(pMapView, pMap);
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> pAdapterView) {
                }
            });
        }

        // color
        {
            final Spinner spinner = pTopToolbar.findViewById(R.id.spinnerSymbologyColor);

            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.symbology_labels, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            spinner.setSelection(preferences.getInt("symbologyColor", 0));

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> pAdapterView, final View pView,
                                           final int pPosition, final long pId) {
                    // The stored position also indexes symbology_json_key in getColorKey, so the
                    // labels and keys arrays must stay matched entry by entry.
                    if (pPosition != preferences.getInt("symbologyColor", 0)) {
                        Log.d(TAG, "symbologyColor " + pPosition + ": " +
                                adapter.getItem(pPosition));
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("symbologyColor", pPosition);
                        editor.apply();
                        onMapSymbologyColorChange();
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> pAdapterView) {
                }
            });
        }

        // offline maps
        {
            final ImageView view = pTopToolbar.findViewById(R.id.offlineMaps);

            // Offline tiles are on unless the user has switched them off; index 0 of resIds is the
            // icon for on, index 1 for off.
            final boolean offlineMaps = preferences.getBoolean("offlineMaps", true);

            final int[] resIds =
                    new int[] { R.drawable.ic_action_grid_on, R.drawable.ic_action_grid_off };

            view.setImageResource(resIds[offlineMaps ? 0 : 1]);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View pView) {
                    // The new state is the negation of the stored one rather than of a local copy,
                    // so every click flips whatever was saved last.
                    final boolean newOfflineMaps = !preferences.getBoolean("offlineMaps", true);

                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("offlineMaps", newOfflineMaps);
                    editor.apply();

                    view.setImageResource(resIds[newOfflineMaps ? 0 : 1]);

                    updateMapWithConfig(pMapView, pMap);

                    final int toastId =
                            newOfflineMaps ? R.string.toast_showOfflineMaps : R.string.toast_hideOfflineMaps;
                    Toast.makeText(BaseActivity.this, toastId, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // center on project site
        final Project project = EvbeviaUserUtil.getProject(this, EvbeviaUserUtil.getProjectId(this));
        final View seekToProject = pTopToolbar.findViewById(R.id.seek_to_project);
        // The centre button appears only when the current project has a centre; a click animates
        // to it at zoom 12.
        if (project != null && project.getCenter() != null) {
            seekToProject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    final LatLng position = project.getCenter();
                    final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, 12);
                    pMap.animateCamera(update);
                }
            });
            seekToProject.setVisibility(View.VISIBLE);
        } else {
            seekToProject.setVisibility(View.GONE);
        }

        // fit marker
        {
            final View view = pTopToolbar.findViewById(R.id.fitPoints);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View pView) {
                    fitMarkers(pMapView, pMap, pMarkers, true);
                }
            });
        }
    }

    /**
     * Moves the camera to show every marker: one marker is centred at MapHelper's stored zoom
     * level, several are fitted into their bounding box. Does nothing when the view is not laid
     * out yet or the list is empty.
     */
    protected void fitMarkers(final MapView pMapView, final GoogleMap pMap,
                              List<Marker> pMarkers, boolean pAnimate) {
        Log.d(TAG, "fitMarkers view=" + (pMapView != null) + " map=" + (pMap != null));

        // fit to points only if view has been laid out already
        if (pMapView.getWidth() > 0 && pMapView.getHeight() > 0) {

            if (pMarkers.isEmpty()) {
                Log.d(TAG, "fitMarkers: no markers, skipping extra layout");
                return;
            }

            Log.d(TAG, "fitMarkers: " + pMarkers.size() + " markers");

            final CameraUpdate update;
            if (pMarkers.size() == 1) {
                // A single point gives no area to fit, so the saved zoom level decides how close
                // the camera goes.
                float zoom = MapHelper.getPersistentZoomLevel(this);

                final LatLng target = pMarkers.get(0).getPosition();
                update = CameraUpdateFactory.newLatLngZoom(target, zoom);

            } else {
                final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                for (Marker marker : pMarkers) {
                    boundsBuilder.include(marker.getPosition());
                }
                final LatLngBounds bounds = boundsBuilder.build();
                final int minDimension =
                        Math.min(pMapView.getWidth(), pMapView.getHeight());
                // Padding is a tenth of the shorter side: a 1080 by 1920 px view leaves 108 px
                // between the outermost markers and the edge.
                update = CameraUpdateFactory.newLatLngBounds(bounds, minDimension / 10);
                Log.d(TAG, "fitMarkers: " + bounds.northeast + ", " + bounds.southwest);
            }

            if (pAnimate) {
                Toast.makeText(this, R.string.toast_fittingMarkers, Toast.LENGTH_SHORT).show();
                pMap.animateCamera(update);
            } else {
                Toast.makeText(this, R.string.toast_fittingMarkers, Toast.LENGTH_SHORT).show();
                pMap.moveCamera(update);
            }

        } else {
            Log.d(TAG, "fitMarkers: awaiting layout, skipping until layout finishes");
        }
    }

    /**
     * Applies the stored map type and offline-tile setting to one map; called when the map becomes
     * ready and after each toolbar change. For example, mapType 2 selects MAP_TYPE_HYBRID; a
     * stored value outside 0 to 4 throws.
     */
    public void updateMapWithConfig(final MapView pMapView, final GoogleMap pMap) {
        Log.d(TAG, "updateMapWithConfig view=" + (pMapView != null) +
                " map=" + (pMap != null));

        final MapTagData tagData = (MapTagData) pMapView.getTag();

        final SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        final int mapType = preferences.getInt("mapType", 0);
        final boolean offlineMaps = preferences.getBoolean("offlineMaps", true);

        // GoogleMap.MAP_TYPE_* constants are 0-4, in a different order than the spinner

        switch (mapType) {
            case 0:
                pMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 1:
                pMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 2:
                pMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 3:
                pMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                pMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                break;
            default:
                throw new IllegalArgumentException("bad mapType " + mapType);
        }

        // The previous overlay is removed first so repeated calls or toggles never stack overlays;
        // the field is cleared so it holds nothing when tiles are off.
        if (tagData.mTileOverlay != null) {
            tagData.mTileOverlay.remove();
            tagData.mTileOverlay = null;
        }

        if (offlineMaps) {
            final BaseApplication application = (BaseApplication) getApplication();
            tagData.mTileOverlay =
                    application.getOfflineTilesUtil().attachTileOverlay(null, pMap);
        }
    }

    /**
     * Returns the JSON key for the chosen symbology colour, or null for position 0 or a stored
     * index outside the key array; index 2, for example, returns the third entry of
     * symbology_json_key.
     */
    protected String getColorKey() {
        final SharedPreferences preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        final int index = preferences.getInt("symbologyColor", 0);
        final String[] colorKeys = getResources().getStringArray(R.array.symbology_json_key);
        if (index >= 0 && index < colorKeys.length) {
            if (index == 0) {
                return null;
            } else {
                return colorKeys[index];
            }
        } else {
            return null;
        }
    }

    /**
     * Receives both fused-provider fixes, with isFromGeoTag false, and locations injected from
     * geotags, with it true.
     */
    public static interface SimpleLocationListener {
        void onLocationChanged(final Location pLocation, final boolean isFromGeoTag);
    }

    private final List<SimpleLocationListener> mExternalLocationListeners = new ArrayList<>();

    /**
     * A listener is stored at most once, but each call that finds a last location delivers it at
     * once, even when the listener was already registered.
     */
    public void addLocationListener(final SimpleLocationListener pListener) {
        if (!mExternalLocationListeners.contains(pListener)) {
            mExternalLocationListeners.add(pListener);
        }
        if (mLastLocation != null) {
            pListener.onLocationChanged(mLastLocation, false);
        }
    }

    public void removeLocationListener(final SimpleLocationListener pListener) {
        if (mExternalLocationListeners.contains(pListener)) {
            mExternalLocationListeners.remove(pListener);
        }
    }

    /**
     * Listeners run before mLastLocation is updated, so getLastLocation inside their callbacks
     * still returns the previous value.
     */
    public void injectGeoTagLocation(final Location pLocation) {
        // Walking from the end means a listener that removes itself during its callback does not
        // make the loop skip or repeat another.
        for (int i = mExternalLocationListeners.size() - 1; i >= 0; --i) {
            mExternalLocationListeners.get(i).onLocationChanged(pLocation, true);
        }
        mLastLocation = pLocation;
    }

    private LocationRequest mLocationRequest = null;
    private LocationCallback mLocationCallback = null;
    private Location mLastLocation = null;

    /**
     * Starts high-accuracy updates every 5000 ms when fine or coarse location is granted. Only
     * onCreate calls this, so without permission at that point the callback stays null and
     * onResume and onPause do nothing with location.
     */
    private void enableLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The callback's presence marks updates as already requested, preventing a second
            // registration.
            if (mLocationCallback != null) {
                Log.d(TAG, "enableLocationUpdates: already receiving");
                return;
            }

            mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(5000);

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(final LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }

                    final Location location = locationResult.getLastLocation();
                    if (location == null) {
                        return;
                    }

                    // Stored before listeners run, so getLastLocation inside a callback already
                    // returns this fix.
                    mLastLocation = location;

                    for (int i = mExternalLocationListeners.size() - 1; i >= 0; --i) {
                        mExternalLocationListeners.get(i).onLocationChanged(location, false);
                    }
                }
            };

            // no point waiting for update, will do it when ready and fire callback

            final FusedLocationProviderClient providerClient =
                    LocationServices.getFusedLocationProviderClient(this);
            providerClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, null);

        } else {
            Log.e(TAG, "missing location permission");
        }
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * Must run after the content view holding R.id.help is set; otherwise it throws. The click
     * opens help at the given anchor.
     */
    protected void setHelp(final String pAnchor) {
        final View help = findViewById(R.id.help);
        if (help == null) {
            throw new IllegalStateException("No help button");
        }
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpHelper.startDefault(BaseActivity.this, pAnchor);
            }
        });
    }

    /**
     * Needs a header containing a title; both missing cases throw. The back button goes through
     * the same dirty check as hardware back.
     */
    protected void setHeaderTitle(final String pTitle) {
        final View header = findViewById(R.id.header);
        if (header == null) {
            throw new IllegalStateException("No header");
        }

        final TextView title = header.findViewById(R.id.title);
        if (title == null) {
            throw new IllegalStateException("No title");
        }
        title.setText(pTitle);

        final ImageButton back = header.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View pView) {
                maybeCancelAndExit();
            }
        });
    }

    /**
     * A pSaveText of 0 keeps the layout's own save label. Save calls saveAndExit with no
     * suggestion; cancel goes through the dirty check.
     */
    protected void setFooterButtons(int pSaveText) {
        final View footer = findViewById(R.id.button_bar_save_cancel);
        if (footer == null) {
            throw new IllegalStateException("No footer");
        }

        final Button save = footer.findViewById(R.id.button_save);
        if (save == null) {
            throw new IllegalStateException("No save");
        }
        if (pSaveText != 0) {
            save.setText(pSaveText);
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit(null);
            }
        });

        final Button cancel = footer.findViewById(R.id.button_cancel);
        if (cancel == null) {
            throw new IllegalStateException("No cancel");
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maybeCancelAndExit();
            }
        });
    }

    /**
     * Subclasses override to store their data; the base version only closes the screen.
     */
    protected void saveAndExit(final String pSuggest) {
        finish();
    }

    protected void cancelAndExit() {
        // any cleanup for aborted edit
        finish();
    }

    /**
     * With nothing dirty the screen finishes directly, so cancelAndExit cleanup runs only after
     * the user confirms the discard dialog.
     */
    private void maybeCancelAndExit() {
        if (!isDirty()) {
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_cancelAndExit)
                    .setMessage(R.string.dialog_message_cancelAndExit)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface pDialogInterface, final int pId) {
                            pDialogInterface.dismiss();
                            cancelAndExit();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface pDialogInterface, final int pId) {
                            pDialogInterface.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Subclasses return true when edits would be lost, which makes back and cancel ask before
     * leaving.
     */
    protected boolean isDirty() {
        return false;
    }

    @Override
    public final void onBackPressed() {
        // final override so back always goes through the cancel check
        maybeCancelAndExit();
    }

    /**
     * Never reset, so every finish call after the first is ignored, whether it comes from the
     * dialog, save or back.
     */
    private boolean mNeedsFinish = true;

    @Override
    public void finish() {
        // ensure that we only finish once
        if (mNeedsFinish) {
            mNeedsFinish = false;
            super.finish();
        }
    }

    protected void onMapSymbologyColorChange() {
        // override to react to a symbology color change
    }

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        mOnCreateSavedInstanceState = pSavedInstanceState;

        // Maps are initialised here, before any subclass can bind a MapView.
        MapsInitializer.initialize(this);

        enableLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (final MapView mapView : mMapViews) {
            mapView.onResume();
        }

        // Updates are removed before being requested again so the callback is never registered
        // twice, including on the first resume right after enableLocationUpdates registered it.
        if (mLocationRequest != null && mLocationCallback != null) {
            final FusedLocationProviderClient providerClient =
                    LocationServices.getFusedLocationProviderClient(this);
            try {
                providerClient.removeLocationUpdates(mLocationCallback);
                providerClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback, null);
            } catch (SecurityException e) {
                // A revoked permission surfaces as a SecurityException, rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        for (final MapView mapView : mMapViews) {
            mapView.onPause();
        }

        // Updates stop while paused; onResume registers the same request and callback again.
        if (mLocationCallback != null) {
            final FusedLocationProviderClient providerClient =
                    LocationServices.getFusedLocationProviderClient(this);
            providerClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        for (final MapView mapView : mMapViews) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (final MapView mapView : mMapViews) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ObservationHelper is the only helper given an onDestroy call, and only if it was
        // created.
        if (mObservationHelper != null) {
            mObservationHelper.onDestroy();
        }

        for (final MapView mapView : mMapViews) {
            mapView.onDestroy();
        }
    }

    /**
     * Offers the result to each created helper in this order; the first that returns true consumes
     * it and later helpers are not asked, and only an unclaimed result reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int pRequestCode, final int pResultCode,
                                    final Intent pData) {
        Log.d(TAG, "onActivityResult: requestCode=" + pRequestCode);

        if (mCameraHelper != null &&
                mCameraHelper.onActivityResult(pRequestCode, pResultCode, pData)) {
            Log.d(TAG, "onActivityResult claimed by CameraHelper");

        } else if (mImageGalleryHelper != null &&
                mImageGalleryHelper.onActivityResult(pRequestCode, pResultCode, pData)) {
            Log.d(TAG, "onActivityResult claimed by ImageGalleryHelper");

        } else if (mFormHelper != null &&
                mFormHelper.onActivityResult(pRequestCode, pResultCode, pData)) {
            Log.d(TAG, "onActivityResult claimed by FormHelper");

        } else if (mMapHelper != null &&
                mMapHelper.onActivityResult(pRequestCode, pResultCode, pData)) {
            Log.d(TAG, "onActivityResult claimed by MapHelper");

        } else if (mPlantHelper != null &&
                mPlantHelper.onActivityResult(pRequestCode, pResultCode, pData)) {
            Log.d(TAG, "onActivityResult claimed by PlantHelper");

        } else if (mObservationHelper != null &&
                mObservationHelper.onActivityResult(pRequestCode, pResultCode, pData)) {
            Log.d(TAG, "onActivityResult claimed by ObservationHelper");

        } else if (mAudioRecordingHelper  != null &&
                mAudioRecordingHelper.onActivityResult(pRequestCode, pResultCode, pData)) {
            Log.d(TAG, "onActivityResult claimed by AudioRecordingHelper");

        } else {
            Log.d(TAG, "onActivityResult unclaimed");
            super.onActivityResult(pRequestCode, pResultCode, pData);
        }
    }
}
