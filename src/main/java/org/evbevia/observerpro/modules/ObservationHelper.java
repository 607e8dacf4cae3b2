/*
 * Stores observations in a local SQLite table and shows them in a three-tab screen with a session
 * list, a map and a project list. ObservationHelper holds a writable connection, and every add,
 * update, remove, flag change or cleanup sends a local broadcast. The list screen listens for that
 * broadcast to refresh lock icons and button states. Each row carries a dirty flag that add and
 * update set to 1: dirty rows open writable forms and count toward uploads, while clean rows are
 * dimmed, locked and opened read-only. ObservationListActivity opens its own connection for
 * cursors and marker loading, and hands edits to form screens by request code, whose results come
 * back through listeners that write through the helper.
 */
package org.evbevia.observerpro.modules;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.data.ProjectObservations;
import org.evbevia.observerpro.interfaces.IOnActivityResultListener;
import org.evbevia.observerpro.model.Observation;
import org.evbevia.observerpro.services.UploadService;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.GeoJsonMapOverlay;
import org.evbevia.observerpro.util.MapScaleOverlay;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Observations repository.
 */
public class ObservationHelper implements IOnActivityResultListener {
    /**
     * Also serves as the database file name and the table name through DATABASE_NAME, so renaming
     * the class makes the code open a new file and table and leaves the existing rows behind.
     */
    @SuppressWarnings("unused") private static final String TAG = ObservationHelper.class.getSimpleName();

    public static final String DATABASE_NAME = TAG;
    /**
     * Raising this runs onUpgrade on existing databases; each step there must bring an older
     * schema up to the columns onCreate makes for new installs.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * A keepCount value for removeSurplusClean: with 500, the 500 clean rows with the highest ids
     * survive and any older clean rows are deleted.
     */
    public static final int DEFAULT_PRESERVE_CLEAN_COUNT = 500;

    /**
     * Result extra that onActivityResult reads; a non-null string under this key is passed to the
     * registered listener as an error.
     */
    private static final String INTENT_EXTRA_ERROR_MESSAGE = "errorMessage";

    /**
     * Action of the local broadcast sent after each write; the list screen registers a receiver
     * for it while it is resumed.
     */
    public static final String BROADCAST_ACTION_OBSERVATIONS_CHANGED = "broadcastActionObservationsChanged";

    private static final int OBSERVATION_GEOMETRIES_LIMIT = 5000;

    private final Context mContext;
    /**
     * Writable connection opened in the constructor and kept until onDestroy; every repository
     * method runs on it.
     */
    private final SQLiteDatabase mDatabase;

    /**
     * Builds an open helper for the file DATABASE_NAME plus .sqlite and returns a connection,
     * writable when create is set and from getReadableDatabase otherwise. The first open through
     * either call runs onCreate or onUpgrade as needed, so the list screen's own open can also
     * create the table.
     */
    private static SQLiteDatabase openDatabase(Context context, boolean create) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context,
                                                       DATABASE_NAME + ".sqlite",
                                                       null,
                                                       DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                StringBuilder sql = new StringBuilder(256);
                // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows, so
                // removeSurplusClean can rely on higher ids meaning newer rows. The timestamp
                // default is SQLite's CURRENT_TIMESTAMP, UTC text in yyyy-MM-dd HH:mm:ss form,
                // which getPrettyTime parses as GMT. dirty, formId, formItemValues and
                // externalFiles are NOT NULL, so an insert with a null in any of them is rejected.
                sql.append("CREATE TABLE IF NOT EXISTS ").append(DATABASE_NAME).append(" ( ")
                    .append(COLUMN.OBSERVATION_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT")       .append(", ")
                    .append(COLUMN.TIMESTAMP)     .append(" DATETIME DEFAULT CURRENT_TIMESTAMP")      .append(", ")
                    .append(COLUMN.DIRTY)         .append(" INTEGER NOT NULL")                        .append(", ")
                    .append(COLUMN.SEQNUM)        .append(" TEXT")                                    .append(", ")
                    .append(COLUMN.FORM_ID)       .append(" TEXT NOT NULL")                           .append(", ")
                    .append(COLUMN.FORM_ITEM_VALUES).append(" TEXT NOT NULL")                         .append(", ")
                    .append(COLUMN.EXTERNAL_FILES).append(" TEXT NOT NULL")                           .append(", ")
                    .append(COLUMN.TITLE)         .append(" TEXT")                                    .append(", ")
                    .append(COLUMN.SUMMARY)       .append(" TEXT")                                    .append(", ")
                    .append(COLUMN.LATITUDE)      .append(" REAL")                                    .append(", ")
                    .append(COLUMN.LONGITUDE)     .append(" REAL")                                    .append(", ")
                    .append(COLUMN.ACCURACY)      .append(" REAL DEFAULT 0")                          .append(", ")
                    .append(COLUMN.THUMBNAIL)     .append(" BLOB")                                    .append(" );");
                database.execSQL(sql.toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // The steps are cumulative: a version 1 database gets both accuracy and seqnum, a
                // version 2 database only seqnum. Existing rows end up with accuracy 0 and a NULL
                // seqnum.
                if (oldVersion < 2) {
                    database.execSQL("ALTER TABLE " + DATABASE_NAME + " ADD COLUMN " +
                                     COLUMN.ACCURACY + " REAL DEFAULT 0");
                }
                if (oldVersion < 3) {
                    database.execSQL("ALTER TABLE " + DATABASE_NAME + " ADD COLUMN " +
                            COLUMN.SEQNUM + " TEXT");
                }
            }
        };

        // The list screen passes false here and uses its connection only for queries; the helper's
        // own constructor passes true.
        return create ? helper.getWritableDatabase() : helper.getReadableDatabase();
    }

    /**
     * Makes sure the app's database directory exists before the first open and throws if it can't
     * be made; the open itself then creates or upgrades the table.
     */
    public ObservationHelper(Context context) {
        mContext = context;
        // Only the parent directory of this path is used; the file named here is never opened.
        File databaseFile = context.getDatabasePath("x");
        File databaseDir = databaseFile.getParentFile();
        if (!databaseDir.isDirectory() && !databaseDir.mkdirs()) {
            throw new RuntimeException("mkdirs '" + databaseDir.toString() + "'");
        }
        mDatabase = openDatabase(mContext, true);
    }

    /**
     * Closes the shared connection; no repository method can be used on this instance afterwards.
     */
    public void onDestroy() {
        mDatabase.close();
    }

    @SuppressWarnings("unused")
    public void clear() {
        // Deletes every row, dirty or clean, leaves their external files in place and sends no
        // change broadcast.
        mDatabase.delete(DATABASE_NAME, null, null);
    }

    /**
     * Inserts a new row marked dirty and returns its row id, or -1 when SQLiteDatabase.insert
     * reports a failure. The timestamp is not set here, so the row takes the database's current
     * UTC time.
     */
    public long add(Observation observation) {
        Log.d(TAG, "add: " + observation.getFormItemValuesAsJson());

        ContentValues values = new ContentValues();
        values.put(COLUMN.DIRTY, 1);
        values.put(COLUMN.FORM_ID, observation.getFormId());
        values.put(COLUMN.FORM_ITEM_VALUES, observation.getFormItemValuesAsJson());
        values.put(COLUMN.EXTERNAL_FILES, observation.getExternalFilesAsJson());
        values.put(COLUMN.TITLE, observation.getTitle());
        values.put(COLUMN.SUMMARY, observation.getSummary());
        values.put(COLUMN.THUMBNAIL, observation.getThumbnailBytes());

        // Without a location the three columns are left out: latitude and longitude stay NULL,
        // which get uses to tell that no location was stored, and accuracy takes its default 0.
        if (observation.getLocation() != null) {
            values.put(COLUMN.LATITUDE, observation.getLocation().latitude);
            values.put(COLUMN.LONGITUDE, observation.getLocation().longitude);
            values.put(COLUMN.ACCURACY, observation.getAccuracy());
        }

        long id = mDatabase.insert(DATABASE_NAME, null, values);

        // Sent even when the insert failed, so listeners re-read the state in every case.
        broadcastChanged();

        return id;
    }

    /**
     * Overwrites the form data of an existing row and marks it dirty again, so an edited row
     * counts toward upload once more. Returns true when a row matched the id; the timestamp and
     * seqnum columns are left as they were.
     */
    public boolean update(long id, Observation observation) {
        Log.d(TAG, "update: " + observation.getFormItemValuesAsJson());

        if (id == -1) {
            Log.w(TAG, "bad observation id");
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN.DIRTY, 1);
        values.put(COLUMN.FORM_ID, observation.getFormId());
        values.put(COLUMN.FORM_ITEM_VALUES, observation.getFormItemValuesAsJson());
        values.put(COLUMN.EXTERNAL_FILES, observation.getExternalFilesAsJson());
        values.put(COLUMN.TITLE, observation.getTitle());
        values.put(COLUMN.SUMMARY, observation.getSummary());
        values.put(COLUMN.THUMBNAIL, observation.getThumbnailBytes());

        // When the new observation has no location these columns are not written, so a location
        // stored earlier survives the update instead of being cleared.
        if (observation.getLocation() != null) {
            values.put(COLUMN.LATITUDE, observation.getLocation().latitude);
            values.put(COLUMN.LONGITUDE, observation.getLocation().longitude);
            values.put(COLUMN.ACCURACY, observation.getAccuracy());
        }

        int count = mDatabase.update(DATABASE_NAME, values,
                COLUMN.OBSERVATION_ID + "=" + id, null);

        broadcastChanged();

        return count > 0;
    }

    /**
     * Rebuilds an Observation from one row and returns null for id -1 or when no row has that id.
     * The dirty flag and seqnum are not part of the returned object; callers ask getDirty and
     * getSeqNum for them.
     */
    public Observation get(long id) {
        Log.d(TAG, "getObservation: " + id);

        if (id == -1) {
            Log.w(TAG, "bad observation id");
            return null;
        }

        String[] columns = new String[] {
                COLUMN.OBSERVATION_ID,
                COLUMN.TIMESTAMP,
                COLUMN.DIRTY,
                COLUMN.FORM_ID,
                COLUMN.FORM_ITEM_VALUES,
                COLUMN.EXTERNAL_FILES,
                COLUMN.TITLE,
                COLUMN.SUMMARY,
                COLUMN.THUMBNAIL,
                COLUMN.LATITUDE,
                COLUMN.LONGITUDE,
                COLUMN.ACCURACY,
        };

        String where = COLUMN.OBSERVATION_ID + "=" + id;

        // _id is the primary key, so at most one row can match and the limit of 1 only ends the
        // scan early.
        Cursor cursor = mDatabase.query(DATABASE_NAME, columns, where,
                null, null, null, null, "1");

        Observation observation = null;

        if (cursor.moveToFirst()) {
            observation = new Observation(mContext);

            observation.setTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN.TIMESTAMP)));
            observation.setFormId(cursor.getString(cursor.getColumnIndex(COLUMN.FORM_ID)));
            observation.setFormItemValuesFromJson(cursor.getString(cursor.getColumnIndex(COLUMN.FORM_ITEM_VALUES)));
            observation.setExternalFilesFromJson(cursor.getString(cursor.getColumnIndex(COLUMN.EXTERNAL_FILES)));

            observation.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN.TITLE)));
            observation.setSummary(cursor.getString(cursor.getColumnIndex(COLUMN.SUMMARY)));
            observation.setThumbnailBytes(cursor.getBlob(cursor.getColumnIndex(COLUMN.THUMBNAIL)));

            // Longitude and accuracy are read only when latitude is set, matching add and update,
            // which write all three together; a row carried over from version 1 reads accuracy 0.
            if (!cursor.isNull(cursor.getColumnIndex(COLUMN.LATITUDE))) {
                double latitude = cursor.getDouble(cursor.getColumnIndex(COLUMN.LATITUDE));
                double longitude = cursor.getDouble(cursor.getColumnIndex(COLUMN.LONGITUDE));
                double accuracy = cursor.getDouble(cursor.getColumnIndex(COLUMN.ACCURACY));
                observation.setLocation(new LatLng(latitude, longitude), accuracy);
            }
        }

        cursor.close();

        return observation;
    }

    /**
     * Returns row ids in ascending order, only the dirty ones when asked; an empty table gives an
     * empty list rather than null.
     */
    public List<Long> getAllIds(boolean dirtyOnly) {
        Log.d(TAG, "getAllIds: onlyDirty=" + dirtyOnly);

        String[] columns = new String[] { COLUMN.OBSERVATION_ID, COLUMN.DIRTY };
        String where = dirtyOnly ? COLUMN.DIRTY + "=1" : null;

        Cursor cursor = mDatabase.query(DATABASE_NAME, columns, where,
                null, null, null, COLUMN.OBSERVATION_ID);

        List<Long> ids = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndex(COLUMN.OBSERVATION_ID)));
        }

        cursor.close();

        return ids;
    }

    /**
     * Loads all dirty ids only to count them.
     */
    public int getDirtyCount() {
        return getAllIds(true).size();
    }

    /**
     * Deletes one row and, when removeFiles is set, the files listed in its form items first.
     * Returns true only when exactly one row was deleted.
     */
    public boolean remove(long id, boolean removeFiles) {
        Log.d(TAG, "removeObservation: " + id);

        if (id == -1) {
            Log.w(TAG, "bad observation id");
            return false;
        }

        // The observation has to be loaded before the row is deleted, because get finds nothing
        // afterwards and the file list would be lost. A file that fails to delete is logged and
        // the row is removed anyway.
        if (removeFiles) {
            Observation observation = get(id);
            if (observation != null) {
                for (File file : observation.getFormItemExternalFiles()) {
                    if (file.exists() && !file.delete()) {
                        Log.w(TAG, "delete failed for '" + file.toString() + "'");
                    }
                }
            }
        }

        int count = mDatabase.delete(DATABASE_NAME, COLUMN.OBSERVATION_ID + " = " + id, null);

        // Also sent when no row matched, so receivers refresh in every case.
        broadcastChanged();

        return count == 1;
    }

    /**
     * True only when the row exists and its flag is exactly 1; a missing row reads as clean.
     */
    public boolean getDirty(long id) {
        if (id == -1) {
            Log.w(TAG, "bad observation id");
            return false;
        }

        String[] columns = new String[] {
                COLUMN.OBSERVATION_ID,
                COLUMN.DIRTY,
        };

        String where = COLUMN.OBSERVATION_ID + "=" + id;

        Cursor cursor = mDatabase.query(DATABASE_NAME, columns, where,
                null, null, null, null, "1");

        boolean dirty = false;

        if (cursor.moveToFirst()) {
            dirty = cursor.getInt(cursor.getColumnIndex(COLUMN.DIRTY)) == 1;
        }

        cursor.close();

        return dirty;
    }

    /**
     * Clearing the flag makes a row clean: the list then dims it and shows its lock, it opens
     * read-only, and removeSurplusClean may delete it.
     */
    public boolean setDirty(long id, boolean dirty) {
        Log.d(TAG, "setDirty: " + id + " to " + dirty);

        if (id == -1) {
            Log.w(TAG, "setDirty: bad observation id");
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN.DIRTY, dirty ? 1 : 0);

        int count = mDatabase.update(DATABASE_NAME, values,
                COLUMN.OBSERVATION_ID + "=" + id, null);

        broadcastChanged();

        return count > 0;
    }

    /**
     * Returns the row's seqnum text, or null when the id is -1, the row is missing, or no seqnum
     * has been set, as for rows carried over from before version 3.
     */
    public String getSeqNum(long id) {
        if (id == -1) {
            Log.w(TAG, "bad observation id");
            return null;
        }

        String[] columns = new String[] {
                COLUMN.OBSERVATION_ID,
                COLUMN.SEQNUM,
        };

        String where = COLUMN.OBSERVATION_ID + "=" + id;

        Cursor cursor = mDatabase.query(DATABASE_NAME, columns, where,
                null, null, null, null, "1");

        String seqnum = null;

        if (cursor.moveToFirst()) {
            seqnum = cursor.getString(cursor.getColumnIndex(COLUMN.SEQNUM));
        }

        cursor.close();

        return seqnum;
    }

    /**
     * Stores seqNum as given, and a null clears the column; the dirty flag is not changed.
     */
    public boolean setSeqNum(long id, String seqNum) {
        Log.d(TAG, "setSeqnum: " + id + " to " + seqNum);

        if (id == -1) {
            Log.w(TAG, "setSeqNum: bad observation id");
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN.SEQNUM, seqNum);

        int count = mDatabase.update(DATABASE_NAME, values,
                COLUMN.OBSERVATION_ID + "=" + id, null);

        broadcastChanged();

        return count > 0;
    }

    /**
     * Deletes clean rows except the keepCount with the highest ids. With clean ids 3, 5, 8 and 9
     * and keepCount 2, the subquery returns 9 and 8, so rows 3 and 5 are deleted; with keepCount 0
     * the subquery is empty and every clean row goes. Dirty rows are never touched, and unlike
     * remove this deletes no external files.
     */
    @SuppressWarnings({ "WeakerAccess", "SameParameterValue" })
    public void removeSurplusClean(int keepCount) {
        mDatabase.execSQL("DELETE FROM " + DATABASE_NAME + " WHERE " + COLUMN.DIRTY + " = 0" +
                " AND " + COLUMN.OBSERVATION_ID + " NOT IN" +
                " ( SELECT " + COLUMN.OBSERVATION_ID + " FROM " + DATABASE_NAME + " WHERE " + COLUMN.DIRTY + " = 0" +
                " ORDER BY " + COLUMN.OBSERVATION_ID  + " DESC LIMIT " + keepCount + " )");
        broadcastChanged();
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered inside this app process get
     * it; the intent says nothing about which row changed.
     */
    private void broadcastChanged() {
        Intent intent = new Intent(BROADCAST_ACTION_OBSERVATIONS_CHANGED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /*-------------------------------------------------------------------------*/

    private final Map<Integer, ObservationListListener> mListeners = new TreeMap<>();
    /**
     * Request codes start at 2100 and rise by one per call, so the first call gives 2100 and the
     * next 2101; each instance keeps its own counter.
     */
    private int mNextRequestCode = 2100;

    public int allocRequestCode() {
        return mNextRequestCode++;
    }

    /**
     * Receives the error text that the list screen returns in its result.
     */
    public interface ObservationListListener {
        void onObservationListError(String errorMessage);
    }

    /**
     * Allows one listener per request code, and registering a second under the same code throws
     * IllegalStateException; nothing here removes an entry.
     */
    public void setListener(int requestCode, ObservationListListener listener) {
        if (mListeners.containsKey(requestCode)) {
            throw new IllegalStateException("Listener already registered for request code '" + requestCode + "'");
        }

        mListeners.put(requestCode, listener);
    }

    /**
     * Starts the list screen for a result under requestCode; a listener must be set under the same
     * code with setListener, or onActivityResult ignores the result.
     */
    public void show(int requestCode, Activity activity) {
        Intent intent = new Intent(activity, ObservationListActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onActivityResult(final int requestCode, int resultCode, Intent data) {
        ObservationListListener listener = mListeners.get(requestCode);
        if (listener == null) {
            return false;
        }

        Log.d(TAG, "onActivityResult: matching request code");

        if (data != null) {
            String errorMessage = data.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);

            if (errorMessage != null) {
                listener.onObservationListError(errorMessage);
            }
        }

        return true;
    }

    /*-------------------------------------------------------------------------*/

    public static class ObservationListActivity extends BaseActivity {
        /**
         * Formats timestamps as text relative to the current moment for the list labels.
         */
        private final PrettyTime mPrettyTime = new PrettyTime();

        /**
         * A second connection, opened in onCreate with create false, that backs the list cursor
         * and is given to ObservationMarkers; closed in onDestroy.
         */
        private SQLiteDatabase mDatabase;
        private ObservationMarkers mObservationMarkers;

        private GoogleMap mMap;
        private MapView mMapView;
        private ListView mListView;

        TextView mZoomLevelDisplay;
        private MapScaleOverlay mMapScaleOverlay;
        private SimpleCursorAdapter mListAdapter;
        /**
         * Cursor behind mListAdapter; refreshList closes it before replacing it, and onDestroy
         * closes the last one.
         */
        private Cursor mCursor = null;
        /**
         * Row views bound by the current list adapter, each tagged with its Long row id, so the
         * broadcast receiver can update lock icons without rebinding the list.
         */
        private final List<View> mListEntryViews = new ArrayList<>();
        /**
         * Marker whose info window is open, so it can be hidden before another opens or before the
         * markers are rebuilt.
         */
        private Marker mLastInfoWindowMarker = null;
        /**
         * -1 means no zoom has been seen yet, which makes maybeShowZoomChange only record the
         * first value.
         */
        private float mLastZoom = -1;
        private BroadcastReceiver mBroadcastReceiver;
        /**
         * Three codes from the form helper, one per listener set in onCreate: a new record,
         * editing a dirty row, and read-only viewing.
         */
        private int mFormRequestCode_New;
        private int mFormRequestCode_Writable;
        private int mFormRequestCode_ReadOnly;
        private ListView mListViewProject;
        private ProjectObservations mProjectObservations;
        /**
         * Project observation ids loaded once in onCreate; the project list and the markers both
         * use this array, so it does not follow later project changes.
         */
        private long[] mProjectObservationIds;
        /**
         * May be null, in which case refreshListProject does nothing and the project list stays
         * empty.
         */
        private String mProjectId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.observations);
            setHelp(getString(R.string.title_observations));
            setHeaderTitle(getString(R.string.title_observations));

            mProjectId = EvbeviaUserUtil.getProjectId(this);
            mProjectObservations = new ProjectObservations(this, false);
            mProjectObservationIds = mProjectObservations.getIds(mProjectId);
            mDatabase = openDatabase(this, false);
            mObservationMarkers = new ObservationMarkers(this, mDatabase, mProjectObservationIds);

            TabHost tabHost = findViewById(R.id.tabHost);
            tabHost.setup();

            TabHost.TabSpec tab = tabHost.newTabSpec("list");
            tab.setIndicator(getString(R.string.tab_title_session));
            tab.setContent(R.id.listContainer);
            tabHost.addTab(tab);

            tab = tabHost.newTabSpec("map");
            tab.setIndicator(getString(R.string.tab_title_map));
            tab.setContent(R.id.mapContainer);
            tabHost.addTab(tab);

            tab = tabHost.newTabSpec("project");
            tab.setIndicator(getString(R.string.tab_title_project));
            tab.setContent(R.id.projectContainer);
            tabHost.addTab(tab);

            mListView = findViewById(R.id.list);
            if (mListView == null) {
                throw new IllegalStateException("missing list");
            }
            mListView.setEmptyView(findViewById(R.id.listEmpty));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // With a SimpleCursorAdapter the id passed here is the row's _id value, so it
                    // goes straight to the repository.
                    ObservationListActivity.this.onObservationClick(id);
                }
            });

            mMapView = findViewById(R.id.map);
            if (mMapView == null) {
                throw new IllegalStateException("missing map view");
            }
            bindMapView(mMapView);
            // Refits the markers whenever the map view's size changes, including the first real
            // layout after the starting 0 by 0; later layout passes with the same size are
            // ignored. updateMapLayout does nothing until the map is ready, and an
            // IllegalStateException from fitting is logged rather than thrown.
            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                int mLastWidth = 0;
                int mLastHeight = 0;

                @Override
                public void onGlobalLayout() {
                    int width = mMapView.getWidth();
                    int height = mMapView.getHeight();

                    if (width != mLastWidth || height != mLastHeight) {
                        mLastWidth = width;
                        mLastHeight = height;

                        try {
                            updateMapLayout();
                        } catch (IllegalStateException e) {
                            Log.w(TAG, "onGlobalLayout: " + e.toString(), e);
                        }
                    }
                }
            });
            Log.d(TAG, "onCreate.getMapAsync");
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    Log.d(TAG, "onCreate.onMapReady");
                    ObservationListActivity.this.setupMap(googleMap);
                }
            });

            mListViewProject = findViewById(R.id.listProject);
            if (mListViewProject == null) {
                throw new IllegalStateException("missing list");
            }
            mListViewProject.setEmptyView(findViewById(R.id.listEmptyProject));
            mListViewProject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Project rows come from a BaseAdapter whose getItem returns the Observation
                    // itself, so it is taken from the adapter rather than the database.
                    Observation observation = (Observation) mListViewProject.getAdapter().getItem(pos);
                    Log.d(TAG, "project observation click " + pos + ": '" + observation.getTitle() + "'");
                    onProjectObservationClick(observation);
                }
            });

            refreshList();
            refreshListProject();

            // Three separate codes so the result of each form mode reaches its own listener below.
            mFormRequestCode_ReadOnly = getFormHelper().allocRequestCode();
            mFormRequestCode_Writable = getFormHelper().allocRequestCode();
            mFormRequestCode_New = getFormHelper().allocRequestCode();

            // A read-only form writes nothing back; completing it only refreshes the three views.
            getFormHelper().setFormListener(mFormRequestCode_ReadOnly,
                    new FormHelper.FormListener() {
                        @Override
                        public void onFormComplete(long observationId, String formId,
                                                   Bundle formItemTypes, Bundle formItemValues) {
                            refreshList();
                            refreshListProject();
                            refreshMap();
                        }

                        @Override
                        public void onFormError(long observationId, String errorMessage) {
                            Log.e(TAG, "onFormError: " + errorMessage);
                            Toast.makeText(ObservationListActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });

            // Rebuilds the observation from the form result and overwrites the stored row, which
            // update marks dirty again.
            getFormHelper().setFormListener(mFormRequestCode_Writable,
                    new FormHelper.FormListener() {
                        @Override
                        public void onFormComplete(long observationId, String formId,
                                                   Bundle formItemTypes, Bundle formItemValues) {
                            Observation observation = new Observation(ObservationListActivity.this);
                            observation.setFromFormResult(formId, formItemTypes, formItemValues);

                            if (!getObservationHelper().update(observationId, observation)) {
                                Log.w(TAG, "onFormComplete: update failed");
                            }

                            refreshList();
                            refreshListProject();
                            refreshMap();
                        }

                        @Override
                        public void onFormError(long observationId, String errorMessage) {
                            Log.e(TAG, "onFormError: " + errorMessage);
                            Toast.makeText(ObservationListActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });

            // Used for records started from a project observation: the form was shown with id -1
            // and has no row yet, so the result is inserted with add.
            getFormHelper().setFormListener(mFormRequestCode_New,
                    new FormHelper.FormListener() {
                        @Override
                        public void onFormComplete(long observationId, String formId,
                                                   Bundle formItemTypes, Bundle formItemValues) {
                            Observation observation = new Observation(ObservationListActivity.this);
                            observation.setFromFormResult(formId, formItemTypes, formItemValues);

                            if (getObservationHelper().add(observation) == -1) {
                                Log.w(TAG, "onFormComplete: update failed");
                            }

                            refreshList();
                            refreshListProject();
                            refreshMap();
                        }

                        @Override
                        public void onFormError(long observationId, String errorMessage) {
                            Log.e(TAG, "onFormError: " + errorMessage);
                            Toast.makeText(ObservationListActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });

            // Declared final because the broadcast receiver below captures both buttons.
            final Button clearButton = findViewById(R.id.button_clear);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    maybeClearObservations();
                }
            });

            final Button uploadButton = findViewById(R.id.button_uploadNow);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the number of dirty rows is passed on, not their ids.
                    List<Long> ids = getObservationHelper().getAllIds(true);
                    UploadService.maybeStart(ObservationListActivity.this, ids.size());
                }
            });

            // Runs on every change broadcast and is also called directly from onCreate and
            // onResume with a null intent, which it never reads. It recomputes the lock icons on
            // bound rows, enables Clear when the table has any row, and enables Upload with the
            // dirty count in its label.
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "onReceive: data set changed");

                    List<Long> ids = getObservationHelper().getAllIds(true);

                    for (View view : mListEntryViews) {
                        // Tags are the boxed Long ids set in bindView; a row whose id is in the
                        // dirty list hides its lock, any other row shows it.
                        boolean dirty = ids.contains((long)view.getTag());
                        View locked = view.findViewById(R.id.locked);
                        int visible = dirty ? View.GONE : View.VISIBLE;
                        if (locked.getVisibility() != visible) {
                            locked.setVisibility(visible);
                        }
                    }

                    // Any row, clean or dirty, is enough to enable Clear.
                    clearButton.setEnabled(!getObservationHelper().getAllIds(false).isEmpty());

                    String format = getString(R.string.button_uploadNow);
                    uploadButton.setEnabled(!ids.isEmpty());
                    // Fills the dirty count into the button's format string; with no dirty rows
                    // the button is also disabled.
                    String text = String.format(format, ids.size());
                    uploadButton.setText(text);
                }
            };

            // simulate a notification to set the state of the button
            mBroadcastReceiver.onReceive(this, null);
        }

        /**
         * Runs once the map is ready: wires info windows, marker and camera listeners, adds the
         * scale overlay and organization regions, then loads the markers and fits the view. Before
         * this point mMap is null, and refreshMap and updateMapLayout do nothing.
         */
        private void setupMap(final GoogleMap googleMap) {
            mMap = googleMap;

            bindMapConfig(mMapView, googleMap, findViewById(R.id.map_header_config), mObservationMarkers.getMarkers());

            // The Maps API throws SecurityException here unless location permission has already
            // been granted.
            googleMap.setMyLocationEnabled(true);

            // Returning null from getInfoWindow keeps the default frame and asks getInfoContents
            // for the body; a null body, for markers without an observation id, falls back to the
            // default content.
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    if (!mObservationMarkers.hasObservationId(marker)) {
                        return null;
                    }

                    long id = mObservationMarkers.getObservationId(marker);
                    Observation observation;

                    // Marker ids encode the source: positive ids are local row ids, and any other
                    // value is a negated index into the project observations, so -4 reads project
                    // observation 4.
                    if (id > 0) {
                        observation = getObservationHelper().get(id);
                    } else {
                        int index = (int)-id;
                        observation = mProjectObservations.getObservation(index);
                    }

                    return inflateViewForObservation(id, observation, R.layout.observations_infowindow);
                }
            });

            // Returning true consumes the click, so the map skips its default handling; the window
            // is shown here instead, after closing the one recorded as open, so at most one stays
            // open.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (mLastInfoWindowMarker != null) {
                        mLastInfoWindowMarker.hideInfoWindow();
                        mLastInfoWindowMarker = null;
                    }

                    mLastInfoWindowMarker = marker;
                    marker.showInfoWindow();

                    return true;
                }
            });

            // Uses the same id encoding as the info window: positive ids open the local
            // observation dialog, other ids the project observation dialog.
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    marker.hideInfoWindow();

                    if (!mObservationMarkers.hasObservationId(marker)) {
                        return;
                    }

                    long id = mObservationMarkers.getObservationId(marker);

                    if (id > 0) {
                        ObservationListActivity.this.onObservationClick(id);
                    } else {
                        int idx = (int)-id;
                        Observation observation = mProjectObservations.getObservation(idx);
                        ObservationListActivity.this.onProjectObservationClick(observation);
                    }
                }
            });

            // The scale overlay is a view stacked over the map and is redrawn from
            // maybeShowZoomChange on every camera move.
            mMapScaleOverlay = new MapScaleOverlay(this, googleMap, TAG);
            ((ViewGroup)findViewById(R.id.mapOverlay)).addView(mMapScaleOverlay);

            mZoomLevelDisplay = findViewById(R.id.zoomLevelDisplay);
            googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    maybeShowZoomChange();
                }
            });
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    maybeShowZoomChange();
                }
            });
            // Writes the starting zoom rounded to a whole number: 12.4 shows 12 and 12.6 shows 13.
            // maybeShowZoomChange only records the first value it sees, so this text stays until
            // the zoom changes.
            float zoom = googleMap.getCameraPosition().zoom;
            mZoomLevelDisplay.setText(String.format(getString(R.string.zoomValue), Math.round(zoom)));

            // Regions come from the user's organization and are drawn at z-index 2 in the
            // configured color and cannot be edited; nothing is added when no regions are
            // returned.
            JSONArray organizationRegions = EvbeviaUserUtil.getOrganizationRegions(this, EvbeviaUserUtil.getOrganizationId(this));
            if (organizationRegions != null) {
                Log.d(TAG, "Adding organization regions");
                int organizationRegionsColor = ContextCompat.getColor(this, R.color.map_organizationRegion);

                mOrganizationRegions = new GeoJsonMapOverlay(this, googleMap)
                        .setLabel("OrganizationRegions")
                        .setZIndex(2)
                        .setDefaultColor(organizationRegionsColor, false)
                        .setMutable(false);

                try {
                    mOrganizationRegions.addAll(organizationRegions);
                } catch (JSONException e) {
                    // Bad region JSON stops the screen with an exception, while running out of
                    // memory drops the overlay and leaves the map usable without it.
                    throw new RuntimeException(e);
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "out of memory trying to load organization regions, removing them");
                    if (mOrganizationRegions != null) {
                        mOrganizationRegions.clear();
                        mOrganizationRegions = null;
                    }
                }
            }

            // Markers are only loaded now, since refreshMap returns early while mMap is null;
            // updateMapLayout then fits the view to them.
            refreshMap();

            updateMapLayout();
        }

        /**
         * Null when the organization has no regions or loading them ran out of memory.
         */
        GeoJsonMapOverlay mOrganizationRegions;

        /**
         * Called on every camera move and idle. Updates the zoom text only when the zoom differs
         * from the last one seen, and redraws the scale overlay on every call.
         */
        private void maybeShowZoomChange() {
            float zoom = mMap.getCameraPosition().zoom;

            if (zoom != mLastZoom) {
                if (mLastZoom != -1) {
                    String format = getString(R.string.zoomValue);
                    String text = String.format(format, Math.round(zoom));
                    mZoomLevelDisplay.setText(text);
                }
                mLastZoom = zoom;
            }

            mMapScaleOverlay.postInvalidate();
        }

        /**
         * Cancels ObservationMarkers before closing the connection it was given, then releases the
         * list cursor, the second connection and the project observation store.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            mObservationMarkers.cancel();

            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }

            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }

            mProjectObservations.close();
        }

        /**
         * Stops listening for change broadcasts while the screen is not in the foreground.
         */
        @Override
        protected void onPause() {
            super.onPause();
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(mBroadcastReceiver);
        }

        @Override
        protected void onResume() {
            super.onResume();

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            // Unregistering first means a receiver is never registered twice. Changes made while
            // paused are not delivered, so the states are read again here.
            localBroadcastManager.unregisterReceiver(mBroadcastReceiver);
            localBroadcastManager.registerReceiver(mBroadcastReceiver,
                    new IntentFilter(BROADCAST_ACTION_OBSERVATIONS_CHANGED));
            mBroadcastReceiver.onReceive(this, null);
        }

        /**
         * Builds the card used in info windows and dialogs, for a local row (positive id) or a
         * project observation (any other id). For local rows the seqnum and root_rid are read from
         * the database again; for project observations both come from its form values. The lock
         * shows for every clean local row and every project observation, because dirty requires a
         * positive id.
         */
        private View inflateViewForObservation(long id, Observation observation, int layoutResId) {
            View listItemView = LayoutInflater.from(this).inflate(layoutResId, null);

            if (listItemView == null) {
                throw new RuntimeException("inflate failed");
            }

            Bitmap thumbnail = observation.getThumbnail();

            ImageView imageView = listItemView.findViewById(R.id.thumbnail);

            if (thumbnail != null && thumbnail.isRecycled()) {
                throw new RuntimeException("recycled");
            }

            imageView.setImageBitmap(thumbnail);

            String html = observation.getTitle();
            TextView titleView = listItemView.findViewById(R.id.title);
            // Titles and summaries are stored as HTML.
            titleView.setText(html != null ? HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) : null);

            html = observation.getSummary();
            TextView summaryView = listItemView.findViewById(R.id.summary);
            summaryView.setText(html != null ? HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) : null);

            String seqNum;
            if (id > 0) {
                seqNum = getObservationHelper().getSeqNum(id);
            } else {
                seqNum = observation.getFormItemValue("seq_num");
            }
            String rootRid;
            if (id > 0) {
                rootRid = getObservationHelper().get(id).getFormItemValue("root_rid");
            } else {
                rootRid = observation.getFormItemValue("root_rid");
            }

            String timestamp = getPrettyTime(observation.getTimestamp());
            StringBuilder sb = new StringBuilder();
            // The label reads root_rid, a slash, seqnum, then the time: with root_rid 12, seqnum 3
            // and a time of "2 minutes ago" it is 12 / 3, 2 minutes ago. An empty or missing part
            // falls back to the none or new string.
            if (rootRid == null || rootRid.isEmpty()) {
                sb.append(getString(R.string.seqnum_none));
            } else {
                sb.append(rootRid);
            }
            sb.append(" / ");
            if (seqNum == null || seqNum.isEmpty()) {
                sb.append(getString(R.string.seqnum_new));
            } else {
                sb.append(seqNum);
            }
            if (timestamp != null) {
                sb.append(", ");
                sb.append(timestamp.toLowerCase());
            }

            TextView timestampView = listItemView.findViewById(R.id.timestamp);
            timestampView.setText(HtmlCompat.fromHtml(sb.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));

            View locked = listItemView.findViewById(R.id.locked);
            View lockedText = listItemView.findViewById(R.id.lockedText);

            // Layouts without the lock icon skip this block; a layout with the icon must also have
            // its text view.
            if (locked != null) {
                boolean dirty = id > 0 && getObservationHelper().getDirty(id);
                locked.setVisibility(dirty ? View.GONE : View.VISIBLE);
                lockedText.setVisibility(dirty ? View.GONE : View.VISIBLE);
            }

            return listItemView;
        }

        /**
         * Shows the row's card with wording chosen by the dirty flag: Edit and Delete for dirty
         * rows, View and Remove for clean ones. The buttons lead to the same methods either way,
         * and editObservation and maybeDeleteObservation check the flag again themselves.
         */
        private void onObservationClick(final long observationId) {
            Log.d(TAG, "onObservationClick: " + observationId);

            Observation observation = getObservationHelper().get(observationId);
            boolean dirty = getObservationHelper().getDirty(observationId);

            final int titleId = dirty
                    ? R.string.dialog_title_editObservation
                    : R.string.dialog_title_viewObservation;
            final int positiveId = dirty
                    ? R.string.button_edit
                    : R.string.button_view;
            final int neutralId = dirty
                    ? R.string.button_delete
                    : R.string.button_remove;

            View listItemView = inflateViewForObservation(observationId, observation, R.layout.observations_listitem);

            new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setView(listItemView)
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        editObservation(observationId);
                    }
                })
                .setNeutralButton(neutralId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        maybeDeleteObservation(observationId);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        }

        /**
         * Offers to start a new record from a project observation or to view it read-only. The new
         * record uses the first form id of the current project, so the project must have at least
         * one form.
         */
        private void onProjectObservationClick(final Observation observation) {
            final String copyObservationFormId = EvbeviaUserUtil.getProject(this, mProjectId).getFormIds().get(0);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_projectObservation)
                    .setMessage(R.string.dialog_message_projectObservation)
                    .setPositiveButton(R.string.button_newRecord, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            int requestCode = mFormRequestCode_New;
                            String formId = copyObservationFormId;
                            // The date and timestamp values are dropped so the new record does not
                            // take them from its source; the source's full values go along as JSON
                            // under linkedObservation.
                            Bundle initialValues = observation.getFormItemValuesAsBundle();
                            initialValues.remove("date");
                            initialValues.remove("timestamp");
                            initialValues.putString("linkedObservation", observation.getFormItemValuesAsJson());

                            // -1 marks a form with no stored row, so the New listener inserts one
                            // when it completes; true opens the form writable.
                            getFormHelper().show(requestCode, ObservationListActivity.this, -1, formId, initialValues, true);
                        }
                    })
                    .setNeutralButton(R.string.button_view, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            int requestCode = mFormRequestCode_ReadOnly;
                            Bundle initialValues = observation.getFormItemValuesAsBundle();

                            String seqNum = observation.getFormItemValue("seq_num");
                            if (seqNum != null) {
                                initialValues.putString("recordNumber", seqNum);
                            }

                            // Opened read-only under the fixed form id projectObservation; the
                            // ReadOnly listener only refreshes when it completes.
                            getFormHelper().show(requestCode, ObservationListActivity.this, -1, "projectObservation", initialValues, false);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * Dirty rows open writable under the Writable code and clean rows read-only; the stored
         * seqnum, when one is set, is passed as recordNumber.
         */
        private void editObservation(long observationId) {
            Log.d(TAG, "editObservation: " + observationId);

            Observation observation = getObservationHelper().get(observationId);
            String formId = observation.getFormId();
            Bundle initialValues = observation.getFormItemValuesAsBundle();
            boolean writable = getObservationHelper().getDirty(observationId);

            int requestCode = writable
                    ? mFormRequestCode_Writable
                    : mFormRequestCode_ReadOnly;

            String seqNum = getObservationHelper().getSeqNum(observationId);
            if (seqNum != null) {
                initialValues.putString("recordNumber", seqNum);
            }

            getFormHelper().show(requestCode, this, observationId, formId, initialValues, writable);
        }

        /**
         * Removes the row and its external files, then refreshes all three views; the broadcast
         * sent by remove updates the buttons.
         */
        private void deleteObservation(final long observationId) {
            Log.d(TAG, "deleteObservation: " + observationId);

            getObservationHelper().remove(observationId, true);

            refreshList();
            refreshListProject();
            refreshMap();
        }

        /**
         * Asks before deleting, with Delete wording for dirty rows and Remove for clean ones.
         */
        private void maybeDeleteObservation(final long observationId) {
            Log.d(TAG, "maybeDeleteObservation: " + observationId);

            Observation observation = getObservationHelper().get(observationId);
            boolean dirty = getObservationHelper().getDirty(observationId);

            int titleId = dirty
                    ? R.string.dialog_title_deleteObservation
                    : R.string.dialog_title_removeObservation;

            int positiveId = dirty
                    ? R.string.button_delete
                    : R.string.button_remove;

            View listItemView = inflateViewForObservation(observationId, observation, R.layout.observations_listitem);

            new AlertDialog.Builder(this)
                    .setTitle(titleId)
                    .setView(listItemView)
                    .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteObservation(observationId);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * Uploaded clears only clean rows; All asks a second time before also removing dirty rows.
         */
        private void maybeClearObservations() {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_clearObservations)
                    .setMessage(R.string.dialog_message_clearObservations)
                    .setPositiveButton(R.string.button_uploaded, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            clearObservations(false);
                        }
                    })
                    .setNeutralButton(R.string.button_all, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            confirmClearAllObservations();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        private void confirmClearAllObservations() {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_confirmClearAllObservations)
                    .setMessage(R.string.dialog_message_confirmClearAllObservations)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            clearObservations(true);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * Clean rows go first through removeSurplusClean(0), which keeps none of them and leaves
         * their files. With dirty set, each dirty row is then removed with its files, one
         * broadcast per row.
         */
        private void clearObservations(boolean dirty) {
            getObservationHelper().removeSurplusClean(0);

            if (dirty) {
                for (long id : getObservationHelper().getAllIds(true)) {
                    getObservationHelper().remove(id, true);
                }
            }

            refreshList();
            refreshListProject();
            refreshMap();
        }

        /**
         * Builds a new adapter over a fresh cursor, newest rows first. The old cursor is closed
         * before the new query, and the recorded views are reset because bindView fills them
         * again.
         */
        private void refreshList() {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }

            String[] columns = new String[] {
                    COLUMN.OBSERVATION_ID,
                    COLUMN.DIRTY,
                    COLUMN.TIMESTAMP,
                    COLUMN.TITLE,
                    COLUMN.SUMMARY,
                    COLUMN.THUMBNAIL,
                    COLUMN.SEQNUM,
                    COLUMN.FORM_ITEM_VALUES,
            };

            mCursor = mDatabase.query(DATABASE_NAME, columns,
                null, null, null, null, COLUMN.OBSERVATION_ID + " DESC");

            Log.d(TAG, "refreshList: " + mCursor.getCount() + " rows");

            // Only title and summary are mapped automatically; bindView overwrites both with
            // HTML-rendered text and fills every other field itself.
            String[] from = new String[] {COLUMN.TITLE, COLUMN.SUMMARY};
            int[] to = new int[] {R.id.title, R.id.summary};

            // The new adapter makes and records its own views.
            mListEntryViews.clear();
            // Flags 0 means the adapter registers no content observer, so data changes appear only
            // when refreshList builds a new cursor.
            mListAdapter = new SimpleCursorAdapter(this,
                    R.layout.observations_listitem,
                    mCursor, from, to, 0) {
                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    super.bindView(view, context, cursor);

                    String html = cursor.getString(cursor.getColumnIndex(COLUMN.TITLE));

                    TextView titleView = view.findViewById(R.id.title);
                    titleView.setText(html != null ? HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) : null);

                    html = cursor.getString(cursor.getColumnIndex(COLUMN.SUMMARY));

                    TextView summaryView = view.findViewById(R.id.summary);
                    summaryView.setText(html != null ? HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) : null);

                    // root_rid comes from the stored form values JSON; a missing key makes
                    // getString throw, which leaves rootRid null and the label showing the none
                    // string.
                    String rootRid = null;
                    try {
                        String formItemValuesJson = cursor.getString(cursor.getColumnIndex(COLUMN.FORM_ITEM_VALUES));
                        rootRid = new JSONObject(formItemValuesJson).getString("root_rid");
                    } catch (JSONException ignored) {

                    }
                    // The seqnum is taken from its own column, the same source
                    // inflateViewForObservation uses for local rows.
                    String seqNum = cursor.getString(cursor.getColumnIndex(COLUMN.SEQNUM));
                    String timestamp = getPrettyTime(cursor.getString(cursor.getColumnIndex(COLUMN.TIMESTAMP)));

                    StringBuilder sb = new StringBuilder();
                    if (rootRid == null || rootRid.isEmpty()) {
                        sb.append(context.getString(R.string.seqnum_none));
                    } else {
                        sb.append(rootRid);
                    }
                    sb.append(" / ");
                    if (seqNum == null || seqNum.isEmpty()) {
                        sb.append(context.getString(R.string.seqnum_new));
                    } else {
                        sb.append(seqNum);
                    }
                    if (timestamp != null) {
                        sb.append(", ");
                        sb.append(timestamp.toLowerCase());
                    }

                    TextView timestampView = view.findViewById(R.id.timestamp);
                    timestampView.setText(HtmlCompat.fromHtml(sb.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));

                    int dirtyValue = cursor.getInt(cursor.getColumnIndex(COLUMN.DIRTY));
                    boolean dirty = dirtyValue == 1;

                    View locked = view.findViewById(R.id.locked);
                    View lockedText = view.findViewById(R.id.lockedText);

                    locked.setVisibility(dirty ? View.GONE : View.VISIBLE);
                    // The list shows only the lock icon and never its text, unlike the dialog
                    // card.
                    lockedText.setVisibility(View.GONE);

                    ImageView imageView = view.findViewById(R.id.thumbnail);

                    int index = cursor.getColumnIndex(COLUMN.THUMBNAIL);
                    Bitmap thumbnail = null;

                    // A thumbnail too large to decode is logged and the blank color is drawn
                    // instead.
                    if (!cursor.isNull(index)) {
                        byte[] bytes = cursor.getBlob(index);
                        try {
                            thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        } catch (OutOfMemoryError e) {
                            Log.w(TAG, e.toString(), e);
                        }
                    }

                    if (thumbnail != null) {
                        if (thumbnail.isRecycled()) {
                            throw new RuntimeException("recycled");
                        }
                        imageView.setImageBitmap(thumbnail);
                    } else {
                        imageView.setImageResource(R.color.form_image_blank);
                    }

                    // Clean rows are drawn at 40% opacity and dirty rows fully opaque.
                    view.setAlpha(dirty ? 1.0f : 0.4f);
                    // The id tag lets the broadcast receiver match this view to the dirty list.
                    // List views are reused, so the tag is set again on each bind while the view
                    // is added to the list only once.
                    view.setTag(cursor.getLong(cursor.getColumnIndex(COLUMN.OBSERVATION_ID)));

                    if (!mListEntryViews.contains(view)) {
                        mListEntryViews.add(view);
                    }
                }
            };

            mListView.setAdapter(mListAdapter);
        }

        /**
         * Shows the project observations loaded in onCreate. Without a project it returns early
         * and never sets an adapter, so the list shows its empty view.
         */
        private void refreshListProject() {
            if (mProjectId == null) {
                Log.d(TAG, "refreshListProject: no project, aborting");
                return;
            }

            // The adapter reads mProjectObservationIds on every call, so each position refers to
            // the array loaded in onCreate.
            int length = mProjectObservationIds.length;
            Log.d(TAG, "refreshListProject " + mProjectId + ": " + length + " project observations");

            final LayoutInflater layoutInflater = LayoutInflater.from(this);

            BaseAdapter adapter = new BaseAdapter() {
                @Override public int getCount() { return mProjectObservationIds.length; }

                @Override public Object getItem(int position) {
                    long id = mProjectObservationIds[position];
                    return mProjectObservations.getObservation(id);
                }

                // Item ids are the project observation ids; the click handler uses getItem
                // instead.
                @Override public long getItemId(int position) { return mProjectObservationIds[position]; }

                // Reuses convertView when given; title, summary, label and thumbnail are set on
                // each call, so a reused view shows the right values for these.
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    if (view == null) {
                        view = layoutInflater.inflate(R.layout.observations_listitem, parent, false);
                    }

                    final long id = mProjectObservationIds[position];
                    Observation observation = mProjectObservations.getObservation(id);

                    String html = observation.getTitle();
                    TextView titleView = view.findViewById(R.id.title);
                    titleView.setText(html != null ? HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) : null);

                    html = observation.getSummary();
                    TextView summaryView = view.findViewById(R.id.summary);
                    summaryView.setText(html != null ? HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) : null);

                    String rootRid = observation.getFormItemValue("root_rid");
                    String seqNum = observation.getFormItemValue("seq_num");
                    String timestamp = getPrettyTime(observation.getTimestamp());

                    StringBuilder sb = new StringBuilder();
                    if (rootRid == null || rootRid.isEmpty()) {
                        sb.append(getString(R.string.seqnum_none));
                    } else {
                        sb.append(rootRid);
                    }
                    sb.append(" / ");
                    if (seqNum == null || seqNum.isEmpty()) {
                        sb.append(getString(R.string.seqnum_new));
                    } else {
                        sb.append(seqNum);
                    }
                    if (timestamp != null) {
                        sb.append(", ");
                        sb.append(timestamp.toLowerCase());
                    }

                    TextView timestampView = view.findViewById(R.id.timestamp);
                    timestampView.setText(HtmlCompat.fromHtml(sb.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));

                    Bitmap thumbnail   = observation  .getThumbnail();

                    ImageView imageView = view.findViewById(R.id.thumbnail);

                    if (thumbnail != null) {
                        if (thumbnail.isRecycled()) {
                            throw new RuntimeException("recycled");
                        }
                        imageView.setImageBitmap(thumbnail);
                    } else {
                        imageView.setImageResource(R.color.form_image_blank);
                    }

                    View lockedText = view.findViewById(R.id.lockedText);
                    // The lock icon keeps its layout default here; only its text is hidden.
                    lockedText.setVisibility(View.GONE);

                    return view;
                }
            };

            mListViewProject.setAdapter(adapter);
        }

        /**
         * Rebuilds the markers when the map is ready and does nothing before; an open info window
         * is closed first because its marker is about to be replaced.
         */
        private void refreshMap() {
            if (mMap == null) {
                Log.d(TAG, "refreshMap: no map, aborting");
                return;
            }

            if (mLastInfoWindowMarker != null) {
                mLastInfoWindowMarker.hideInfoWindow();
                mLastInfoWindowMarker = null;
            }

            // The callback refits the map once the markers have been rebuilt for the current color
            // key.
            mObservationMarkers.refresh(mMap, getColorKey(), new Runnable() {
                @Override
                public void run() {
                    updateMapLayout();
                }
            });
        }

        @Override
        protected void onMapSymbologyColorChange() {
            Log.d(TAG, "onMapSymbologyColorChange");
            super.onMapSymbologyColorChange();

            refreshMap();
        }

        /**
         * Fits the map to the current markers and does nothing until setupMap has stored the map.
         */
        private void updateMapLayout() {
            if (mMap != null) {
                fitMarkers(mMapView, mMap, mObservationMarkers.getMarkers(), false);
            }
        }

        /**
         * Turns a timestamp into relative text, or null when the input is null or cannot be
         * parsed. Parsing as GMT matches CURRENT_TIMESTAMP, which SQLite writes in UTC; parsing in
         * local time would shift each age by the device's offset from UTC.
         */
        private String getPrettyTime(String timestamp) {
            if (timestamp == null) {
                return null;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date date = null;
            try {
                date = sdf.parse(timestamp);
            } catch (ParseException e) {
                Log.e(TAG, e.toString(), e);
            }

            if (date == null) {
                return null;
            }

            Date now = new Date();
            // A timestamp 30 seconds ahead of the device clock is clamped to now, so it formats as
            // the present moment instead of as a future time.
            if (date.getTime() > now.getTime()) {
                // adjust for clock skew
                date = now;
            }

            // The first letter is upper-cased, e.g. "moments ago" becomes "Moments ago". The list
            // labels lower-case the whole string again before use.
            String prettyTime = mPrettyTime.format(date);
            if (prettyTime.length() > 0) {
                String first = prettyTime.substring(0, 1);
                prettyTime = prettyTime.substring(1);
                prettyTime = first.toUpperCase() + prettyTime;
            }

            return prettyTime;
        }
    }

    /**
     * Column names of the observations table. _id is the column name that SimpleCursorAdapter and
     * other CursorAdapter classes need for row ids, which is why the list and its click handler
     * receive row ids directly.
     */
    public static final class COLUMN {
        public static final String OBSERVATION_ID = "_id";
        public static final String DIRTY = "dirty";
        public static final String TIMESTAMP = "timestamp";
        public static final String FORM_ID = "formId";
        public static final String FORM_ITEM_VALUES = "formItemValues";
        public static final String EXTERNAL_FILES = "externalFiles";
        public static final String TITLE = "title";
        public static final String SUMMARY = "summary";
        public static final String THUMBNAIL = "thumbnail";
        /**
         * lat and lng hold the location; a NULL lat means no location was stored, and get then
         * leaves the location unset.
         */
        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "lng";
        public static final String ACCURACY = "accuracy";
        public static final String SEQNUM = "seqnum";
    }
}
