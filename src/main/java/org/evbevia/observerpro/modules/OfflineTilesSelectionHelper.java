/*
 * Lets the user pick which offline map tile areas to keep on the device, showing the same entries
 * both as a checkbox list and as coloured boxes with markers on a map. asyncLoadList gathers
 * entries on a worker thread and, back on the main thread, replaces the shared list and sets,
 * sorts them, and rebuilds the list and the map. Each checkbox or map confirmation goes through
 * setExists, which records only pending changes in mToFetch and mToEvict while mExists keeps what
 * was on disk at the last load. saveAndExit applies the pending evictions and fetches, and isDirty
 * reports whether any are left. resetMap does nothing until the map view has a non-zero size, so a
 * layout listener calls it again once one is known.
 */
package org.evbevia.observerpro.modules;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.BaseApplication;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.MapCacheEntry;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.DownloadedOfflineTiles;

public class OfflineTilesSelectionHelper {

    /**
     * Also used as the name of the SharedPreferences file that stores the chosen sort order.
     */
    private final static String TAG = OfflineTilesSelectionHelper.class.getSimpleName();

    /**
     * Starts the activity with a plain intent and no extras, so every launch loads its entries
     * from scratch.
     */
    public static void start(@NonNull Context context) {
        Intent intent = new Intent(context, OfflineTilesSelectionActivity.class);
        context.startActivity(intent);
    }

    public static class OfflineTilesSelectionActivity extends BaseActivity {

        private TabHost mTabHost;
        private ListView mListView;
        private MapView mMapView;
        private Spinner mSpinnerSortBy;

        /**
         * Attached to each marker with setTag so the map listeners can find the marker's entry and
         * its polygon to recolour, without searching mMarkers.
         */
        private final static class MarkerData {
            public MapCacheEntry mMapCacheEntry = null;
            public Polygon mPolygon = null;
        }
        /**
         * Backing list for the list adapter and source for the map; applySortBy sorts it in place,
         * so resetList must run after sorting for the new order to show.
         */
        private final List<MapCacheEntry> mMapCacheEntries = new ArrayList<>();
        /**
         * Rebuilt on every resetMap; the same list object is handed to bindMapConfig, so that code
         * sees the markers of the latest rebuild.
         */
        private final List<Marker> mMarkers = new ArrayList<>();
        /**
         * Entries found on the device at the last load; user edits never change it. TreeSet
         * membership uses MapCacheEntry's own ordering, so two entries count as the same when they
         * compare equal.
         */
        private final Set<MapCacheEntry> mExists = new TreeSet<>();  // sorted set
        /**
         * Pending downloads; setExists only adds entries absent from mExists, so this set never
         * overlaps it between loads.
         */
        private final Set<MapCacheEntry> mToFetch = new TreeSet<>();  // sorted set
        /**
         * Pending removals; setExists only adds entries already in mExists, so this is always a
         * subset of it.
         */
        private final Set<MapCacheEntry> mToEvict = new TreeSet<>();  // sorted set
        /**
         * Replaced on each load with the entries returned by DownloadedOfflineTiles.
         */
        private final Set<MapCacheEntry> mDownloaded = new TreeSet<>();  // sorted set;

        /**
         * True until the camera has been moved once, either by the first resetMap that places
         * markers or by a "show on map" click, so later rebuilds keep the user's view.
         */
        private boolean mFirstResetMap = true;

        /**
         * Effective checked state: on disk or queued for fetch, and not queued for eviction. For
         * example, an entry in mExists and mToEvict gives false, and one only in mToFetch gives
         * true.
         */
        private boolean getExists(@NonNull MapCacheEntry mapCacheEntry) {
            return (
                    (mExists.contains(mapCacheEntry)
                            || mToFetch.contains(mapCacheEntry))
                            && !mToEvict.contains(mapCacheEntry)
            );
        }

        /**
         * Records a wanted state as a change from mExists, cancelling an opposite pending change
         * instead of adding a second one. Checking an on-disk entry that was queued for eviction
         * just removes it from mToEvict; unchecking an entry that is not on disk just drops it
         * from mToFetch. So toggling back leaves both sets as they were, and isDirty returns false
         * again.
         */
        private void setExists(@NonNull MapCacheEntry mapCacheEntry, boolean exists) {
            if (exists) {
                if (mExists.contains(mapCacheEntry)) {
                    if (mToEvict.contains(mapCacheEntry)) {
                        mToEvict.remove(mapCacheEntry);
                    }
                } else {
                    mToFetch.add(mapCacheEntry);
                }
            } else {
                if (mExists.contains(mapCacheEntry)) {
                    mToEvict.add(mapCacheEntry);
                } else if (mToFetch.contains(mapCacheEntry)) {
                    mToFetch.remove(mapCacheEntry);
                }
            }
        }

        /**
         * The order matters: the sort spinner is set up before loading starts because applySortBy
         * reads its selection, and the map and tabs exist before the load's results call resetMap.
         */
        @MainThread
        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.offline_tiles_selection);
            setHeaderTitle(getString(R.string.title_offlineTilesSelection));
            setFooterButtons(0 /* keep the layout's save text */);

            // Must come before asyncLoadList, since onPostExecute calls applySortBy, which indexes
            // the sort array with the spinner's selected position.
            setupSortBy();

            mListView = findViewById(R.id.list);

            mMapView = findViewById(R.id.map);
            bindMapView(mMapView);
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Passes mMarkers by reference; resetMap later clears and refills this same
                    // list.
                    bindMapConfig(mMapView, googleMap, findViewById(R.id.map_header_config), mMarkers);
                }
            });

            mTabHost = findViewById(R.id.tabHost);
            // setup() has to be called before addTab when the TabHost is not hosted by a
            // TabActivity.
            mTabHost.setup();

            TabHost.TabSpec tabSpec;
            // The tag "map" is what the "show on map" button switches to with setCurrentTabByTag.
            tabSpec = mTabHost.newTabSpec("list");
            tabSpec.setIndicator(getString(R.string.tab_title_list));
            tabSpec.setContent(R.id.listContainer);
            mTabHost.addTab(tabSpec);

            tabSpec = mTabHost.newTabSpec("map");
            tabSpec.setIndicator(getString(R.string.tab_title_map));
            tabSpec.setContent(R.id.mapContainer);
            mTabHost.addTab(tabSpec);

            findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refreshing reloads the list afterwards, which discards any unsaved check
                    // changes.
                    asyncRefreshList();
                }
            });

            asyncLoadList();

            // hack #1 to allow initializing the marker display
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                // Starting at -1 makes the first layout pass always call resetMap. Later passes
                // call it only when the map size changes, so it is retried once a hidden map tab
                // gets a real size, without rebuilding the map on every layout.
                int mLastWidth = -1;
                int mLastHeight = -1;
                @Override
                public void onGlobalLayout() {
                    final int currentWidth = mMapView.getWidth();
                    final int currentHeight = mMapView.getHeight();
                    if ((currentWidth != mLastWidth) || (currentHeight != mLastHeight)) {
                        mLastWidth = currentWidth;
                        mLastHeight = currentHeight;
                        resetMap();
                    }
                }
            };
            ViewTreeObserver vto = mMapView.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(listener);
            }
        }

        /**
         * Shows a progress dialog, reads the entries and their on-disk state on a worker thread,
         * then hands the results to the main thread, where the shared list and sets are replaced
         * together.
         */
        @MainThread
        private void asyncLoadList() {
            Log.d(TAG, "asyncLoadList");
            final long startUptime = SystemClock.uptimeMillis();

            final View dialogProgressView =
                    LayoutInflater.from(this).inflate(R.layout.dialog_progress, null, false);
            ((TextView) dialogProgressView.findViewById(R.id.progressText))
                    .setText(R.string.progress_loadingOfflineTiles);

            final Dialog dialog = new AlertDialog.Builder(this)
                    .setView(dialogProgressView)
                    .show();

            final OfflineTilesSelectionActivity context = this;  // capture for anon inner classes

            new AsyncTask<Void, Void, Void>() {
                // The worker thread loads into these, and onPostExecute moves them into the list
                // and sets that the adapter, the map and the checkboxes use on the main thread.
                private final List<MapCacheEntry> mLoaded = new ArrayList<>();
                private final Set<MapCacheEntry> mLoadedDownloaded = new TreeSet<>();
                private final Set<MapCacheEntry> mLoadedExists = new TreeSet<>();

                @WorkerThread
                @Override
                protected Void doInBackground(Void... params) {
                    // Entries from both sources go into one ArrayList in that order, before the
                    // existence check runs over all of them.
                    mLoaded.addAll(EvbeviaUserUtil.getMapCacheEntries(context));
                    Log.d(TAG, "asyncLoadList: " + mLoaded.size() + " loaded");

                    mLoadedDownloaded.addAll(DownloadedOfflineTiles.getDownloadedOfflineTiles(context));
                    Log.d(TAG, "asyncLoadList: " + mLoadedDownloaded.size() + " user-managed");
                    mLoaded.addAll(mLoadedDownloaded);

                    // exists(context) is called once per entry here on the worker thread, rather
                    // than while list rows or map markers are drawn.
                    for (MapCacheEntry mapCacheEntry : mLoaded) {
                        if (mapCacheEntry.exists(context)) {
                            mLoadedExists.add(mapCacheEntry);
                        }
                    }
                    Log.d(TAG, "asyncLoadList: " + mLoadedExists.size() + " exist");

                    // always clear the state suppress set when resetting the sets of exists, to fetch, to evict
                    DownloadedOfflineTiles.removeStateSuppressSetEntries(context);
                    return null;
                }

                @MainThread
                @Override
                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);

                    // Replacing everything at once keeps the sets consistent. Clearing mToFetch
                    // and mToEvict discards pending choices, so after a reload the checkboxes show
                    // only what is on disk.
                    mMapCacheEntries.clear();
                    mMapCacheEntries.addAll(mLoaded);
                    mDownloaded.clear();
                    mDownloaded.addAll(mLoadedDownloaded);
                    mExists.clear();
                    mExists.addAll(mLoadedExists);
                    mToFetch.clear();
                    mToEvict.clear();

                    // Sorting comes before resetList so the new adapter shows the chosen order.
                    // resetMap runs after the sets are updated so the colours match the loaded
                    // state.
                    applySortBy();
                    resetList();
                    resetMap();

                    // The dialog is closed only if it is still showing.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }

                    final long endUptime = SystemClock.uptimeMillis();
                    final long elapsed = endUptime - startUptime;
                    Log.d(TAG, "asyncLoadList: took " + elapsed + " msecs");
                }

                @MainThread
                @Override
                protected void onCancelled() {
                    super.onCancelled();

                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    cancelAndExit();
                }
            }.execute();
        }

        /**
         * Runs refreshMapCacheEntries on a worker thread and then always calls asyncLoadList,
         * whatever the result, so the screen is rebuilt from whatever the refresh left.
         */
        @MainThread
        private void asyncRefreshList() {
            Log.d(TAG, "asyncRefreshList");
            final long startUptime = SystemClock.uptimeMillis();

            final View dialogProgressView =
                    LayoutInflater.from(this).inflate(R.layout.dialog_progress, null, false);
            ((TextView) dialogProgressView.findViewById(R.id.progressText))
                    .setText(R.string.progress_refreshOfflineTiles);

            final Dialog dialog = new AlertDialog.Builder(this)
                    .setView(dialogProgressView)
                    .show();

            final OfflineTilesSelectionActivity context = this;  // capture for anon inner classes

            new AsyncTask<Void, Void, Boolean>() {

                @WorkerThread
                @Override
                protected Boolean doInBackground(Void... params) {
                    return MapCacheEntry.refreshMapCacheEntries(context, true);
                }

                @MainThread
                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);

                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }

                    // Started after the refresh dialog is closed, so only one progress dialog
                    // shows at a time.
                    asyncLoadList();

                    final long endUptime = SystemClock.uptimeMillis();
                    final long elapsed = endUptime - startUptime;
                    Log.d(TAG, "asyncRefreshList: took " + elapsed + " msecs");
                }

                @MainThread
                @Override
                protected void onCancelled() {
                    super.onCancelled();

                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }.execute();
        }

        /**
         * Fills the spinner from the sort-by string array, stores each new choice under "sortBy",
         * and restores the last one.
         */
        @MainThread
        private void setupSortBy() {
            final SharedPreferences sharedPreferences =
                    getSharedPreferences(TAG, MODE_PRIVATE);

            mSpinnerSortBy = findViewById(R.id.spinnerSortBy);

            final ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this,
                    R.array.offlineTilesSelection_sortBy, android.R.layout.simple_spinner_item);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerSortBy.setAdapter(arrayAdapter);

            mSpinnerSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    String name = arrayAdapter.getItem(position).toString();
                    Log.d(TAG, "setupSortBy.mSpinnerSortBy.onItemSelected " + position + ": " + name);

                    // The default here (-1) differs from the restore default (0). On the very
                    // first run the restored position 0 therefore does not match, so it is stored
                    // and applied; on later runs the restored position matches and is ignored.
                    final int sortByCurrent = sharedPreferences.getInt("sortBy", -1);
                    if (position == sortByCurrent) {
                        Log.d(TAG, "setupSortBy.mSpinnerSortBy.onItemSelected same as current, ignoring");
                        return;
                    }
                    // apply() writes the preference asynchronously; the sort itself runs at once
                    // from the spinner's new selection.
                    sharedPreferences.edit().putInt("sortBy", position).apply();

                    applySortBy();
                    resetList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // no-op
                }
            });

            // setSelection triggers onItemSelected later, so the initial sort and list reset
            // happen through the listener above.
            final int sortByLastUsed = sharedPreferences.getInt("sortBy", 0 /* default sortBy */);
            mSpinnerSortBy.setSelection(sortByLastUsed);
        }

        /**
         * Orders null values after all non-null ones: ("A", null) gives -1 and (null, null) gives
         * 0. Non-null strings use String.compareTo, which is case-sensitive, so "Zeta" sorts
         * before "alpha".
         */
        @MainThread
        private int compareNullsLast(String lhs, String rhs) {
            if (lhs == null) {
                return rhs == null ? 0 : 1;  // nulls move to end
            }
            if (rhs == null) {
                return -1;  // nulls move to end
            }
            return lhs.compareTo(rhs);
        }

        /**
         * Turns the spinner position into its label and matches that label against the name and
         * county string resources. Any other label in the array throws IllegalStateException. It
         * also relies on the spinner having a selection, which setupSortBy sets.
         */
        @MainThread
        private void applySortBy() {
            final int position = mSpinnerSortBy.getSelectedItemPosition();
            final String [] sortBy = getResources().getStringArray(R.array.offlineTilesSelection_sortBy);
            final String name = sortBy[position];
            Log.d(TAG, "applySortBy: [" + position + "]=" + name);

            final Comparator<MapCacheEntry> comparator;

            if (name.equals(getString(R.string.offlineTilesSelection_sortBy_name))) {
                comparator = new Comparator<MapCacheEntry>() {
                    @Override
                    public int compare(MapCacheEntry mapCacheEntry1, MapCacheEntry mapCacheEntry2) {
                        return compareNullsLast(mapCacheEntry1.getName(), mapCacheEntry2.getName());
                    }
                };

            } else if (name.equals(getString(R.string.offlineTilesSelection_sortBy_county))) {
                comparator = new Comparator<MapCacheEntry>() {
                    @Override
                    public int compare(MapCacheEntry mapCacheEntry1, MapCacheEntry mapCacheEntry2) {
                        return compareNullsLast(mapCacheEntry1.getCounty(), mapCacheEntry2.getCounty());
                    }
                };

            } else {
                throw new IllegalStateException("unknown sort type '" + name + "'");
            }

            synchronized (mMapCacheEntries) {
                Collections.sort(mMapCacheEntries, comparator);
            }
        }

        /**
         * Binds one row, reusing convertView when the ListView supplies one. Because rows are
         * recycled, every listener and visibility is set again for the current entry on each call.
         */
        @MainThread
        private View getListItemView(final MapCacheEntry pMapCacheEntry, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // if no view was recycled, inflate a new one
                view = LayoutInflater.from(this).inflate(
                        R.layout.offline_tiles_selection_item,
                        parent,
                        false
                );

            } else {
                view = convertView;
            }

            // fill out the fields
            TextView name = view.findViewById(R.id.name);
            TextView description = view.findViewById(R.id.description);
            TextView county = view.findViewById(R.id.county);
            TextView filesize = view.findViewById(R.id.filesize);
            CheckBox checkBox = view.findViewById(R.id.checkbox);

            name.setText(pMapCacheEntry.getName());
            county.setText(pMapCacheEntry.getCounty());
            if (!Float.isNaN(pMapCacheEntry.getFilesizeMB())) {
                filesize.setText(String.format("%.1f MB", pMapCacheEntry.getFilesizeMB()));
            } else {
                filesize.setText(getString(R.string.text_noSize));
            }

            String desc = pMapCacheEntry.getDescription();
            if ((desc == null) || desc.isEmpty() || desc.equalsIgnoreCase("null")) {
                description.setText(getString(R.string.text_noDescription));
            } else {
                description.setText(pMapCacheEntry.getDescription());
            }

            // The listener for this entry is installed before setChecked. Otherwise a recycled
            // row's old listener would fire and change another entry's state. Here setChecked
            // fires only on a real change, and setExists with the current effective state changes
            // no set.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "onCheckChanged " + isChecked + " '" + pMapCacheEntry.getName() + "'");
                    setExists(pMapCacheEntry, isChecked);
                    resetMap();
                }
            });
            checkBox.setChecked(getExists(pMapCacheEntry));

            // lastly, setup the expandable section for the map view
            final View expandable = view.findViewById(R.id.expandable);
            // Each bind collapses the row, so an expanded row is not kept once it scrolls away and
            // its view is reused.
            expandable.setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isVisible = (expandable.getVisibility() == View.VISIBLE);
                    expandable.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                }
            });

            final double north = pMapCacheEntry.getBoundsNorth();
            final double south = pMapCacheEntry.getBoundsSouth();
            final double west = pMapCacheEntry.getBoundsWest();
            final double east = pMapCacheEntry.getBoundsEast();

            // NaN on any side means the entry has no bounding box; the same test in resetMap skips
            // such entries on the map.
            boolean hasBounds = true;
            if (Double.isNaN(north) || Double.isNaN(south) || Double.isNaN(west) || Double.isNaN(east)) {
                hasBounds = false;
            }

            final View showOnMapView = view.findViewById(R.id.showOnMap);
            showOnMapView.setVisibility(hasBounds ? View.VISIBLE : View.INVISIBLE);  // preserve size of button
            showOnMapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A box built from the north-west and south-east corners; the camera fits it
                    // with a padding three times the app margin.
                    final LatLngBounds latLngBounds = new LatLngBounds.Builder()
                            .include(new LatLng(north, west))
                            .include(new LatLng(south, east))
                            .build();

                    // swap over to the map and pass the bounds up to it to fit
                    mTabHost.setCurrentTabByTag("map");
                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            final int padding = getResources().getDimensionPixelSize(R.dimen.app_margin) * 3;
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding));

                            // Set so a later resetMap, for example the one the layout listener
                            // triggers when the map tab becomes visible, does not move the camera
                            // back to the view of all entries.
                            mFirstResetMap = false;
                        }
                    });
                }
            });

            return view;
        }

        /**
         * Builds a new adapter over mMapCacheEntries each time, reading rows by position from that
         * list. getView ignores the adapter's default row binding and uses getListItemView.
         */
        @MainThread
        private void resetList() {
            Log.d(TAG, "resetList");

            final ArrayAdapter<MapCacheEntry> arrayAdapter =
                new ArrayAdapter<MapCacheEntry>(this,
                        R.layout.offline_tiles_selection_item, mMapCacheEntries) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final MapCacheEntry mapCacheEntry = mMapCacheEntries.get(position);
                    return getListItemView(mapCacheEntry, convertView, parent);
                }
            };

            mListView.setAdapter(arrayAdapter);
        }

        /**
         * Rebuilds all polygons and markers from the current list and sets. It returns early while
         * the view has no size, because the bounds-based camera move needs a laid-out map; the
         * layout listener in onCreate calls it again later.
         */
        @MainThread
        private void resetMap() {
            if ((mMapView.getWidth() <= 0) || (mMapView.getHeight() <= 0)) {
                Log.d(TAG, "resetMap: no size, aborting");
                return;
            }
            final OfflineTilesSelectionActivity context = this;  // capture for anon inner classes
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    // clear() removes every polygon and marker from the map, so mMarkers is
                    // emptied too, keeping it to the objects actually shown.
                    googleMap.clear();
                    mMarkers.clear();

                    final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                    final BitmapDescriptor markerExists = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                    final BitmapDescriptor markerAbsent = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
                    final BitmapDescriptor markerHighlight = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);

                    for (MapCacheEntry mapCacheEntry : mMapCacheEntries) {
                        String name = mapCacheEntry.getName();

                        double north = mapCacheEntry.getBoundsNorth();
                        double south = mapCacheEntry.getBoundsSouth();
                        double west = mapCacheEntry.getBoundsWest();
                        double east = mapCacheEntry.getBoundsEast();
                        if (Double.isNaN(north) || Double.isNaN(south) || Double.isNaN(west) || Double.isNaN(east)) {
                            Log.d(TAG, "resetMap: no bounding box for '" + name + "', skipping");
                            continue;
                        }

                        // Collects every drawn box so the first camera move can fit all of them at
                        // once.
                        bounds.include(new LatLng(north, west))
                                .include(new LatLng(south, east));

                        // The colour comes from the effective state, so pending fetches show green
                        // and pending evictions show red before anything is saved.
                        boolean exists = getExists(mapCacheEntry);
                        final int color = exists ? Color.GREEN : Color.RED;
                        final Polygon polygon = googleMap.addPolygon(new PolygonOptions()
                                .add(new LatLng(north, west))
                                .add(new LatLng(north, east))
                                .add(new LatLng(south, east))
                                .add(new LatLng(south, west))
                                .strokeColor(color)
                                .fillColor(color & 0x4ffffff)
                        );

                        // The marker sits at the centre of the entry's box, found through
                        // LatLngBounds.getCenter.
                        final LatLng center = new LatLngBounds.Builder()
                                .include(new LatLng(north, west))
                                .include(new LatLng(south, east))
                                .build()
                                .getCenter();
                        final Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(center)
                                .icon(exists ? markerExists: markerAbsent)
                                .title(mapCacheEntry.getName())
                        );
                        MarkerData markerData = new MarkerData();
                        markerData.mMapCacheEntry = mapCacheEntry;
                        markerData.mPolygon = polygon;
                        marker.setTag(markerData);
                        mMarkers.add(marker);
                    }

                    // hack #2 to defer resetting the map once the true size is known
                    if (mFirstResetMap && !mMarkers.isEmpty()) {
                        mFirstResetMap = false;

                        // One app margin of padding here, against three for a single entry from
                        // the list.
                        final int padding = getResources().getDimensionPixelSize(R.dimen.app_margin);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
                    }

                    // Clicking an info window asks for confirmation; the message depends on the
                    // current state. On OK, it updates the sets and rebuilds the list so the
                    // checkboxes match, then recolours only this marker and polygon instead of
                    // rebuilding the whole map.
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(final Marker marker) {
                            final MarkerData markerData = (MarkerData) marker.getTag();

                            final MapCacheEntry mapCacheEntry = markerData.mMapCacheEntry;
                            final boolean exists = getExists(mapCacheEntry);
                            final boolean newExists = !exists;
                            final int messageStringId =
                                    exists
                                            ? R.string.dialog_message_removeOfflineMap
                                            : R.string.dialog_message_addOfflineMap;
                            String message = String.format(getString(messageStringId), mapCacheEntry.getName());

                            new AlertDialog.Builder(context)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            setExists(mapCacheEntry, newExists);
                                            resetList();
                                            marker.hideInfoWindow();
                                            marker.setIcon(newExists ? markerExists : markerAbsent);
                                            int strokeColor = newExists ? Color.GREEN : Color.RED;
                                            markerData.mPolygon.setStrokeColor(strokeColor);
                                            markerData.mPolygon.setFillColor(strokeColor & 0x4ffffff);
                                        }
                                    })
                                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                    // Highlights the clicked marker and its box in orange. Returning false keeps
                    // the map's default handling, so the info window still opens.
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(final Marker marker) {
                            final MarkerData markerData = (MarkerData) marker.getTag();
                            marker.setIcon(markerHighlight);
                            markerData.mPolygon.setStrokeColor(0xffff8c00); /* darkOrange */
                            markerData.mPolygon.setFillColor(0x40ff8c00); /* darkOrange @ 25% opacity */
                            return false;
                        }
                    });
                    // Restores the colours from the current effective state, undoing the
                    // highlight. After an OK this gives the new state's colours.
                    googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                        @Override
                        public void onInfoWindowClose(Marker marker) {
                            final MarkerData markerData = (MarkerData) marker.getTag();
                            final boolean exists = getExists(markerData.mMapCacheEntry);
                            marker.setIcon(exists ? markerExists : markerAbsent);
                            int strokeColor = exists ? Color.GREEN : Color.RED;
                            markerData.mPolygon.setStrokeColor(strokeColor);
                            markerData.mPolygon.setFillColor(strokeColor & 0x4ffffff);
                        }
                    });
                }
            });
        }

        /**
         * Evicts the queued entries first, then resets the application's offline tiles helper,
         * then starts the queued fetches. The base class saveAndExit runs last.
         */
        @Override
        protected void saveAndExit(final String message) {
            for (MapCacheEntry mapCacheEntry : mToEvict) {
                mapCacheEntry.evict(this);
            }

            final BaseApplication baseApplication = (BaseApplication) getApplication();
            baseApplication.getOfflineTilesUtil().reset(getApplicationContext());

            for (MapCacheEntry mapCacheEntry : mToFetch) {
                mapCacheEntry.fetch(this);
            }

            super.saveAndExit(message);
        }

        /**
         * Dirty when the base class says so or any fetch or eviction is pending. Since setExists
         * cancels opposite changes, undoing every edit makes this false again.
         */
        @MainThread
        @Override
        protected boolean isDirty() {
            boolean isDirty = super.isDirty();

            Log.d(TAG, "isDirty: |evict|=" + mToEvict.size() + " |fecth|=" + mToFetch.size());
            isDirty |= (mToEvict.size() > 0);
            isDirty |= (mToFetch.size() > 0);

            return isDirty;
        }
    }
}
