/*
 * Lets the user pick a plant taxon from a bundled SQLite plant database and returns the choice to
 * a calling activity. The helper gives out request codes, keeps one PlantResultListener per code,
 * starts PlantActivity with fetch and routes the result back through onActivityResult, so calls
 * must go allocRequestCode, setPlantResultListener, fetch, then onActivityResult. PlantActivity
 * keeps one database connection open for its whole life and a temporary customplants table on it,
 * which holds the project list or the user's chosen saved lists. Its refresh method rebuilds the
 * query from the search box and the two spinners. The activity's private shared preferences hold
 * the spinner choices, the recent names and the IDs of the saved lists shown in it.
 */
package org.evbevia.observerpro.modules;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.data.PlantPhotos;
import org.evbevia.observerpro.interfaces.IOnActivityResultListener;
import org.evbevia.observerpro.model.PlantListsEntry;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.DbUtil;
import org.evbevia.observerpro.util.NetworkUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the listener registry and request-code counter for one caller; the static methods and
 * PlantActivity do not use that instance state, and the activity reaches the caller only through
 * the result intent.
 */
public class PlantHelper implements IOnActivityResultListener {
    /**
     * Maximum number of names kept in the recent list; addRecentPlant drops the oldest beyond
     * this.
     */
    public static final int RECENT_PLANT_LIMIT = 20;
    /**
     * Upper bound on the project list size accepted by PlantActivity.onCreate; a longer list ends
     * the activity with TOO_MANY_PLANTS.
     */
    public static final int PROJECT_PLANT_LIST_LIMIT = 10000;

    /**
     * Texts sent back in the errorMessage extra, which onActivityResult passes to
     * PlantResultListener.onPlantError.
     */
    @SuppressWarnings("unused")
    private static final class ERROR_MESSAGES {
        public static final String NO_DATABASE = "Missing database";
        public static final String TOO_MANY_PLANTS = "Project plant list too long (max 999)";
    }

    /**
     * Also used as the name of the shared preferences file read and written by PlantActivity, so
     * changing this value or the class name moves the saved spinner choices, recent names and list
     * selections to a new, empty file.
     */
    private static final String TAG = PlantHelper.class.getSimpleName();


    // -------------------------------------------------------------------------

    private final Map<Integer, PlantResultListener> mListeners = new TreeMap<Integer, PlantResultListener>();
    /**
     * First value handed out by allocRequestCode, rising by one per call; mListeners above maps
     * each registered code to its listener, and the TreeMap rejects nothing itself, so
     * setPlantResultListener does the duplicate check.
     */
    private int mNextRequestCode = 2000;


    /**
     * Reads the download location of the plant database from string resources; nothing in this
     * class fetches it.
     */
    public static String getPlantsDatabaseUrl(Context context) {
        return context.getString(R.string.config_url_plantDatabase);
    }

    /**
     * Resolves the plant database path under the app's databases directory, creating the parent
     * directory when needed; the file itself is not created, so callers still test exists().
     */
    public static File getPlantsDatabaseFile(Context context)
            throws IOException {
        final File filePlantDatabase = context.getDatabasePath(PLANT_DB_NAME);

        // getDatabasePath can point into a directory that does not exist yet; creating it here
        // lets a later download or open succeed, and a failed mkdirs surfaces as IOException.
        final File dir = filePlantDatabase.getParentFile();
        if (!dir.isDirectory()) {
            if (!dir.mkdirs())
                throw new IOException("mkdirs '" + dir.toString() + '\'');
        }

        return filePlantDatabase;
    }

    /**
     * Adds the rarity column to an existing plant table; when the column is already there SQLite
     * rejects the ALTER, which is caught and logged, so repeat calls leave the schema as it was.
     */
    @SuppressWarnings("unused")
    public static void addMissingColumns(Context context)
            throws IOException {
        // Opened read-write because ALTER TABLE changes the schema; the connection is closed at
        // the end whether or not the ALTER succeeds.
        final SQLiteDatabase dbPlants = SQLiteDatabase.openDatabase(getPlantsDatabaseFile(context).getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        String sql = "ALTER TABLE " +
                PLANT_DB_TABLE +
                " ADD COLUMN " +
                PLANT_DB_COLUMN_RARITY;
        try {
            dbPlants.execSQL(sql);
        } catch (SQLException e) {
            Log.d(TAG, "addMissingColumns: " + e.toString());
        }
        dbPlants.close();
    }

    /**
     * Streams every photo id from the plant table as a lazy iterator over one live cursor, so ids
     * are read one row at a time.
     */
    public static Iterator<String> getAllPhotoIds(Context context)
            throws IOException {
        final SQLiteDatabase dbPlants = SQLiteDatabase.openDatabase(getPlantsDatabaseFile(context).getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Only the photo id column is requested; no filter, grouping or ordering is applied, so
        // ids come back in table order and may repeat.
        final Cursor cursor = dbPlants.query(PLANT_DB_TABLE, new String[]{PLANT_DB_COLUMN_PHOTO_ID}, "",
                null, null, null, null);
        Log.d(TAG, "getAllPhotoIds: " + cursor.getCount() + " rows");

        // The cursor and database are closed inside next() once the last id is returned, so they
        // stay open until the iterator is drained; with no rows they are closed here.
        final boolean hasFirst = cursor.moveToFirst();
        if (!hasFirst) {
            cursor.close();
            dbPlants.close();
        }
        // hasNext only reports the cached flag; next reads the current row and then advances, so
        // the cursor always sits on the row that the following next call returns.
        return new Iterator<String>() {
            boolean mHasNext = hasFirst;

            @Override
            public boolean hasNext() {
                return mHasNext;
            }

            @Override
            public String next() {
                if (!mHasNext)
                    throw new IllegalStateException();

                // The column is looked up by name on each call rather than assuming index 0.
                String photoId = cursor.getString(cursor.getColumnIndex(PLANT_DB_COLUMN_PHOTO_ID));

                mHasNext = cursor.moveToNext();
                if (!mHasNext) {
                    cursor.close();
                    dbPlants.close();
                }

                return photoId;
            }
        };
    }

    /**
     * Returns the photo id of the first row whose taxon matches, or null when the taxon is null,
     * the database file is missing or no row matches; a failure to prepare the database directory
     * becomes a RuntimeException.
     */
    public static String getPhotoId(Context context, String taxon) {
        if (taxon == null)
            return null;

        final File filePlantDatabase;
        try {
            filePlantDatabase = getPlantsDatabaseFile(context);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (!filePlantDatabase.exists())
            return null;

        final SQLiteDatabase dbPlants = SQLiteDatabase.openDatabase(filePlantDatabase.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // The limit of "1" takes a single row even when the taxon appears more than once.
        final Cursor cursor = dbPlants.query(PLANT_DB_TABLE, new String[]{PLANT_DB_COLUMN_PHOTO_ID}, "taxon = ?",
                new String[]{taxon}, null, null, null, "1");
        String photoId = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        dbPlants.close();

        return photoId;
    }

    /**
     * Returns the stored common name for a taxon; null means no taxon or no database file, while
     * an empty string means no matching row or a stored text of NULL.
     */
    @SuppressWarnings("unused")
    public static String getCommonName(Context context, String taxon) {
        if (taxon == null)
            return null;

        final File filePlantDatabase;
        try {
            filePlantDatabase = getPlantsDatabaseFile(context);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (!filePlantDatabase.exists())
            return null;

        final SQLiteDatabase dbPlants = SQLiteDatabase.openDatabase(filePlantDatabase.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        final Cursor cursor = dbPlants.query(PLANT_DB_TABLE, new String[]{PLANT_DB_COLUMN_COMMON_NAME}, "taxon = ?",
                new String[]{taxon}, null, null, null, "1");
        String commonName = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        dbPlants.close();

        // The database stores the text NULL for a missing common name, so both that text and a
        // missing row map to "".
        if (commonName == null || "NULL".equalsIgnoreCase(commonName))
            return "";

        return commonName;
    }


    /**
     * Picker screen: lists plants from the open database filtered by search text and by list type,
     * shows a detail dialog on tap and returns the chosen scientific name through saveAndExit.
     */
    public static class PlantActivity extends BaseActivity {
        /**
         * Scientific names passed in by the caller; null when none were passed or the list was
         * empty.
         */
        private List<String> mProjectPlantList = null;
        /**
         * Label shown in the type spinner for the project list; also matched against the selected
         * item to recognise that choice.
         */
        private String mProjectPlantListName = null;
        /**
         * The name returned to the caller; starts as the taxon extra and is cleared by
         * refresh(true).
         */
        private String mSelectedScientificName = null;

        /**
         * Single connection kept open from onCreate to onDestroy; the temporary customplants table
         * exists only on this connection.
         */
        private SQLiteDatabase mDatabase;
        /**
         * Current query result; replaced by each refresh and read by position on item clicks and
         * in showTaxonDialog.
         */
        private Cursor mCursor;
        private ListView mListView;
        private EditText mSearchText;
        private Spinner mSpinnerName;
        private Spinner mSpinnerType;
        private PlantPhotos mPlantPhotos;


        /**
         * Builds the screen, opens the database, loads any project list into the temporary table,
         * wires the search box, buttons and spinners, restores the saved spinner positions and
         * draws the first list.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.plant_list);

            mPlantPhotos = new PlantPhotos(this);

            setHelp(getString(R.string.title_plantList));

            setHeaderTitle(getString(R.string.title_plantList));
            setFooterButtons(R.string.button_ok);

            final File filePlantDatabase;
            try {
                filePlantDatabase = getPlantsDatabaseFile(this);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Without a database file the screen cannot work, so it returns at once with
            // NO_DATABASE; mDatabase stays null, which onDestroy allows for.
            if (!filePlantDatabase.exists()) {
                saveAndExit(ERROR_MESSAGES.NO_DATABASE);
                return;
            }
            // Opened read-write because fillCustomPlantList drops, creates and inserts into the
            // customplants table on this connection.
            mDatabase = SQLiteDatabase.openDatabase(filePlantDatabase.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // read the plant list if we have one
            if (getIntent().hasExtra(INTENT_EXTRA_PROJECT_PLANT_LIST)) {
                // A present extra of another type reads as null, which is rejected here rather
                // than being treated as no list.
                mProjectPlantList = getIntent().getStringArrayListExtra(INTENT_EXTRA_PROJECT_PLANT_LIST);
                if (mProjectPlantList == null)
                    throw new IllegalArgumentException("plant list is not a string array");

                if (mProjectPlantList.size() > PROJECT_PLANT_LIST_LIMIT) {
                    saveAndExit(ERROR_MESSAGES.TOO_MANY_PLANTS);
                    return;
                }

                // An empty list is normalised to null so resetSpinnerTypeItems adds no project
                // entry and the temporary table is created empty.
                if (mProjectPlantList.isEmpty())
                    mProjectPlantList = null;

                // Creates the customplants table before any refresh, so a query on the custom join
                // always finds it, even when the list is null.
                fillCustomPlantList(mProjectPlantList);
            }
            if (getIntent().hasExtra(INTENT_EXTRA_PROJECT_PLANT_LIST_NAME)) {
                mProjectPlantListName = getIntent()
                        .getStringExtra(INTENT_EXTRA_PROJECT_PLANT_LIST_NAME);
            }
            // fallback to 'project' for the name of the project list
            if (mProjectPlantListName == null)
                mProjectPlantListName = getString(R.string.plant_type_project);

            // Keys used here: name (name spinner position), type (type spinner position),
            // recentScientificNames and persistentCustomPlantLists.
            final SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);

            // wire up the search-by-name box
            mSearchText = findViewById(R.id.search);
            if (mSearchText == null)
                throw new IllegalStateException("missing search text");
            mSearchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    refresh(true);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // wire up the clear-search button
            Button btn = findViewById(R.id.button_clear_search);
            if (btn == null)
                throw new IllegalStateException("missing clear search button");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchText.setText(null);
                    refresh(true);
                }
            });

            // wire up the use-the-entered-name button
            btn = findViewById(R.id.button_use);
            if (btn == null)
                throw new IllegalStateException("missing use search button");
            // Returns the typed text as the taxon without checking it against the database;
            // refresh enables this button only when the search box has text.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String text = mSearchText.getText().toString();
                    mSelectedScientificName = text;
                    mDirty = true;
                    saveAndExit(null);
                }
            });

            // figure out which name to use, common or scientific
            mSpinnerName = findViewById(R.id.spinnerName);
            if (mSpinnerName == null)
                throw new IllegalStateException("missing spinner");
            ArrayAdapter<CharSequence> plantNames = ArrayAdapter.createFromResource(this,
                    R.array.plant_names, android.R.layout.simple_spinner_item);
            plantNames.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerName.setAdapter(plantNames);
            // Position 0 sorts and shows the scientific name first; refresh reads the position,
            // and the preference only changes when the user picks a different entry.
            mSpinnerName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "SpinnerName.onItemSelected: position " + position + " = " + plantNames.getItem(position));
                    // Spinner callbacks also fire for programmatic setSelection; comparing with
                    // the stored value skips a redundant refresh when the restored position is
                    // reported.
                    if (position != preferences.getInt("name", 0)) {
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("name", position);
                        editor.apply();
                        refresh(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    refresh(false);
                }
            });
            // Restoring the stored position equals the saved value, so the listener above does
            // nothing for it and the first draw is left to the refresh at the end of onCreate.
            mSpinnerName.setSelection(preferences.getInt("name", 0));

            // figure out which list to use
            mSpinnerType = findViewById(R.id.spinnerType);
            if (mSpinnerType == null)
                throw new IllegalStateException("missing spinner");
            resetSpinnerTypeItems();
            // Reacts to a change of list type by loading the matching names into the temporary
            // table and redrawing.
            mSpinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final String item = mSpinnerTypeItems.get(position);
                    Log.d(TAG, "type " + position + ": " + item);

                    // Only a change from the stored position is handled; a selection past
                    // mSpinnerTypeOtherPosition, which is any saved-list label, is redirected to
                    // that position without saving, and the selection it sets triggers this
                    // listener again for that position.
                    if (position != preferences.getInt("type", 0)) {
                        // intercept absurd selections and force them to 'other'
                        if (position > mSpinnerTypeOtherPosition
                                && mSpinnerTypeOtherPosition >= 0) {
                            Log.d(TAG, "type: resetting to 'other'");
                            mSpinnerType.setSelection(mSpinnerTypeOtherPosition);
                            return;
                        }

                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("type", position);
                        editor.apply();

                        Log.d(TAG, "SpinnerType.onItemSelected '" + item + "'");

                        // The all and recent choices need no temporary table, since refresh
                        // filters them by position alone.
                        if (item.equals(getString(R.string.plant_type_all))
                                || item.equals(getString(R.string.plant_type_recent))) {
                        } else if (item.equals(mProjectPlantListName)) {
                            fillCustomPlantList(mProjectPlantList);
                        } else if (item.equals(getString(R.string.plant_type_custom))) {
                            // The custom choice loads the union of the saved lists and then opens
                            // the dialog that picks which lists count, whose OK refills the table
                            // again.
                            fillCustomPlantList(getPersistentCustomPlantList());
                            askUserToUpdatePersistentCustomPlantList();
                        } else if (item.startsWith(getString(R.string.plant_type_custom_entry_prefix))) {
                            fillCustomPlantList(getPersistentCustomPlantList());
                            askUserToUpdatePersistentCustomPlantList();
                        } else {
                            throw new IllegalArgumentException("bad item '" + item + "'");
                        }

                        refresh(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    refresh(false);
                }
            });
            // The same clamp as in resetSpinnerTypeItems: a stored position beyond the current
            // item count, for example after saved lists were removed, falls back to 0.
            int typePosition = preferences.getInt("type", 0);
            if (typePosition >= mSpinnerType.getAdapter().getCount())
                typePosition = 0;
            mSpinnerType.setSelection(typePosition);
            // Because the listener ignores the already-stored position, the temporary table for a
            // restored project or custom choice has to be filled here by hand.
            final String item = mSpinnerTypeItems.get(typePosition);
            if (item.equals(mProjectPlantListName)) {
                fillCustomPlantList(mProjectPlantList);
            } else if (item.equals(getString(R.string.plant_type_custom))
                    || item.startsWith(getString(R.string.plant_type_custom_entry_prefix))) {
                fillCustomPlantList(getPersistentCustomPlantList());
            }

            // draw the list
            mListView = findViewById(R.id.plant_list);
            if (mListView == null)
                throw new IllegalStateException("missing list");
            mListView.setEmptyView(findViewById(R.id.listEmpty));
            // Records the tapped row as the selection and marks the screen dirty before the dialog
            // opens, so the mark remains even if the dialog is cancelled.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "onItemClick " + position);

                    // mCursor and the adapter rows share order, so the list position indexes
                    // mCursor directly; column 0 is taxon, or customtaxon when the custom join is
                    // active.
                    mCursor.moveToPosition(position);
                    mSelectedScientificName = mCursor.getString(0);
                    mDirty = true;

                    showTaxonDialog(position);
                }
            });

            // Keeps the keyboard closed on entry so the list is visible until the user taps the
            // search box.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Read after the listeners are set up so the caller's current taxon becomes the
            // selection; refresh(false) below keeps it, and leaving without choosing returns it.
            mSelectedScientificName = getIntent()
                    .getStringExtra("taxon");

            refresh(false);
        }

        /**
         * Labels shown in the type spinner; positions matter, since refresh treats 0 as all, 1 as
         * recent and 2 or more as the customplants join.
         */
        private final List<String> mSpinnerTypeItems = new ArrayList<String>();
        /**
         * Index of the last item from the resource array after the project entry is inserted;
         * items after it are saved-list labels, and -1 means not yet built.
         */
        private int mSpinnerTypeOtherPosition = -1;

        /**
         * Rebuilds the list-type spinner items, including the user's persistent custom plant lists.
         */
        private void resetSpinnerTypeItems() {
            // Rebuilt from scratch because saved-list labels change when the user edits which
            // lists to show.
            mSpinnerTypeItems.clear();
            Collections.addAll(mSpinnerTypeItems, getResources().getStringArray(R.array.plant_types_no_project));
            if (mProjectPlantList != null && !mProjectPlantList.isEmpty()) {
                Log.d(TAG, "onCreate: adding project plants '" + mProjectPlantListName + "'");
                // The project name goes just before the last resource item; with a resource array
                // of 4 items it lands at index 3 and the former last item moves to index 4.
                mSpinnerTypeItems.add(mSpinnerTypeItems.size() - 1, mProjectPlantListName);
            }
            // Computed before the saved-list labels are appended, so it marks the last item of the
            // fixed section.
            mSpinnerTypeOtherPosition = mSpinnerTypeItems.size() - 1;

            // Only lists whose IDs are in the saved set get a label, and they keep the order
            // returned by EvbeviaUserUtil.getPlantLists.
            final List<PlantListsEntry> entries = EvbeviaUserUtil.getPlantLists(this);
            final Set<String> idsOfListsToAlwaysUseHere = getSharedPreferences(TAG, MODE_PRIVATE)
                    .getStringSet("persistentCustomPlantLists", new TreeSet<String>());
            final String labelPrefix = getString(R.string.plant_type_custom_entry_prefix);
            for (PlantListsEntry entry : entries) {
                if (!idsOfListsToAlwaysUseHere.contains(entry.getListId()))
                    continue;

                final String name = entry.getName();

                Log.d(TAG, "resetSpinnerTypeItems: adding '" + name + '\'');

                mSpinnerTypeItems.add(labelPrefix + name);
            }

            final ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, mSpinnerTypeItems);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerType.setAdapter(typeAdapter);
            // Restores the stored type position after the adapter is replaced, clamping to 0 when
            // it no longer fits.
            int typePosition = getSharedPreferences(TAG, MODE_PRIVATE).getInt("type", 0);
            if (typePosition >= mSpinnerType.getAdapter().getCount())
                typePosition = 0;
            mSpinnerType.setSelection(typePosition);
        }

        /**
         * Closes the connection and the current cursor; either may be null when onCreate returned
         * early.
         */
        @Override
        protected void onDestroy() {
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }

            super.onDestroy();
        }

        /**
         * Shows every user plant list as a checkbox, pre-checked from the saved ID set, and saves
         * the new set only on OK.
         */
        private void askUserToUpdatePersistentCustomPlantList() {
            final List<PlantListsEntry> entries = EvbeviaUserUtil.getPlantLists(this);
            final SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
            // Copied into a new set because the set returned by getStringSet must not be changed
            // in place; the copy is edited by the checkbox clicks and written back on OK.
            final Set<String> persistentListIds = new TreeSet<String>(preferences.getStringSet("persistentCustomPlantLists", new TreeSet<String>()));
            final CharSequence labels[] = new CharSequence[entries.size()];
            final boolean checked[] = new boolean[entries.size()];
            for (int i = 0; i < entries.size(); ++i) {
                final PlantListsEntry entry = entries.get(i);
                labels[i] = entry.getName();
                checked[i] = persistentListIds.contains(entry.getListId());
            }

            new AlertDialog.Builder(this)
                    .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i, boolean isChecked) {
                            final PlantListsEntry clickedEntry = entries.get(i);
                            if (isChecked)
                                persistentListIds.add(clickedEntry.getListId());
                            else
                                persistentListIds.remove(clickedEntry.getListId());
                        }
                    })
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // After saving, the table is refilled, the spinner labels rebuilt for
                            // the new set and the list redrawn with the selection cleared.
                            preferences.edit().putStringSet("persistentCustomPlantLists", persistentListIds).apply();
                            fillCustomPlantList(getPersistentCustomPlantList());
                            resetSpinnerTypeItems();
                            refresh(true);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancel moves the type spinner to position 0; if that differs from
                            // the stored type, the spinner listener then saves and redraws it.
                            mSpinnerType.setSelection(0);
                        }
                    })
                    .show();
        }

        /**
         * Return a list of scientific names found in the user's persistent custom plant lists.
         */
        private List<String> getPersistentCustomPlantList() {
            // A TreeSet removes names found in more than one list and sorts them, so a taxon in
            // two selected lists appears once.
            final Set<String> scientificNames = new TreeSet<String>();

            final Set<String> idsOfListsToAlwaysUseHere = getSharedPreferences(TAG, MODE_PRIVATE)
                    .getStringSet("persistentCustomPlantLists", new TreeSet<String>());
            final List<PlantListsEntry> entries = EvbeviaUserUtil.getPlantLists(this);
            for (PlantListsEntry entry : entries) {
                if (!idsOfListsToAlwaysUseHere.contains(entry.getListId()))
                    continue;

                // Each item is a JSON object text whose taxon field holds the scientific name; an
                // item that fails to parse or lacks that field aborts with a RuntimeException.
                for (String plantListItem : EvbeviaUserUtil.getPlantList(this, entry.getListId())) {
                    try {
                        scientificNames.add(new JSONObject(plantListItem).getString("taxon"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            return new ArrayList<String>(scientificNames);
        }

        /**
         * Replaces the temporary customplants table with one row per given name; null or empty
         * input leaves an empty table, and duplicates in the input are inserted as separate rows.
         */
        private void fillCustomPlantList(List<String> names) {
            Log.d(TAG, "fillCustomPlantList: adding " + (names != null ? names.size() : 0) + " plants");

            // Dropping first makes each call replace the previous contents instead of appending to
            // them.
            mDatabase.execSQL("DROP TABLE IF EXISTS customplants");
            // A TEMP table lives only on mDatabase, so it leaves the plant file unchanged and
            // vanishes when the connection closes.
            mDatabase.execSQL("CREATE TEMP TABLE customplants (customtaxon TEXT)");
            if (names != null) {
                for (String taxon : names) {
                    final ContentValues values = new ContentValues();
                    values.put(CUSTOM_DB_COLUMN_SCIENTIFIC_NAME, taxon);
                    final long rowId = mDatabase.insert(CUSTOM_DB_TABLE, null, values);
                    Log.d(TAG, "fillCustomPlantList: added '" + taxon + "' as row " + rowId);
                }
            }
        }

        /**
         * Rebuilds mCursor and the list adapter from the current search text and spinner
         * positions; resetSelection clears the chosen name, as user-driven changes do.
         */
        private void refresh(boolean resetSelection) {
            if (resetSelection)
                mSelectedScientificName = null;

            // The old cursor is closed before the new query so only one result stays open.
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }

            // figure out which way to sort the list
            final boolean sortScientificFirst = (mSpinnerName.getSelectedItemPosition() == 0);
            // Type position 1 limits rows to the recent names; 2 or more switches to the join with
            // the customplants table.
            final boolean showOnlyRecent = (mSpinnerType.getSelectedItemPosition() == 1);
            final boolean showCustom = (mSpinnerType.getSelectedItemPosition() >= 2);

            // query against the name data, including the search string if possible
            final String[] projection = new String[]{
                    "plist." + PLANT_DB_COLUMN_SCIENTIFIC_NAME,
                    PLANT_DB_COLUMN_COMMON_NAME,
                    PLANT_DB_COLUMN_PHOTO_ID,
                    PLANT_DB_COLUMN_NSTATUS,
                    PLANT_DB_COLUMN_CREDIT,
                    PLANT_DB_COLUMN_FAMILY,
                    PLANT_DB_COLUMN_LIFEFORM,
                    PLANT_DB_COLUMN_RARITY
            };
            // Sorting follows the name spinner, so the name shown on the first line is also the
            // sort key.
            final String sortOrder = (sortScientificFirst ? PLANT_DB_COLUMN_SCIENTIFIC_NAME
                    : PLANT_DB_COLUMN_COMMON_NAME);

            String where = null;
            final StringBuilder selection = new StringBuilder();
            final List<String> whereArgs = new ArrayList<String>();

            // text search
            final String searchText = mSearchText.getText() == null ? null :
                    mSearchText.getText().toString();
            // Text search matches either name as a substring; the same pattern is bound twice,
            // once per LIKE placeholder.
            if (searchText != null && !searchText.isEmpty()) {
                selection.append("( ")
                        .append(PLANT_DB_COLUMN_SCIENTIFIC_NAME)
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append(PLANT_DB_COLUMN_COMMON_NAME)
                        .append(" LIKE ?")
                        .append(" )");
                // Wrapping in % makes LIKE match anywhere; for input "ace" the pattern is %ace%.
                whereArgs.add('%' + searchText + '%');
                whereArgs.add('%' + searchText + '%');
            }

            // user's most-recent
            if (showOnlyRecent) {
                // Conditions are joined with AND so search text and list type narrow the result
                // together.
                if (selection.length() > 0)
                    selection.append(" AND ");
                final List<String> recentPlants = getRecentPlants();

                // Builds one placeholder per recent name; for three recent names the clause reads
                // taxon IN (?,?,?) with the names bound in order.
                selection.append(PLANT_DB_COLUMN_SCIENTIFIC_NAME).append(" IN (");
                for (int i = 0; i < recentPlants.size(); ++i) {
                    final String scientificName = recentPlants.get(i);
                    if (i > 0)
                        selection.append(",");
                    selection.append("?");
                    whereArgs.add(scientificName);
                }
                selection.append(")");
            }

            // plist is the plant table; the projection qualifies the taxon column as plist.taxon
            // to match.
            String tableName = "plist";
            // custom list
            if (showCustom) {
                if (selection.length() > 0)
                    selection.append(" AND ");
                // Keeps only rows that come from the temporary table, so the list shows exactly
                // the custom names.
                selection.append(CUSTOM_DB_COLUMN_SCIENTIFIC_NAME).append(" IS NOT NULL");
                // Taking the name from customtaxon keeps names that have no match in plant table;
                // their other columns come back null through the outer join.
                projection[0] = CUSTOM_DB_COLUMN_SCIENTIFIC_NAME;
                tableName = CUSTOM_DB_TABLE
                        + " LEFT OUTER JOIN " + PLANT_DB_TABLE
                        + " ON " + CUSTOM_DB_TABLE + "." + CUSTOM_DB_COLUMN_SCIENTIFIC_NAME +
                        " = " + PLANT_DB_TABLE + "." + PLANT_DB_COLUMN_SCIENTIFIC_NAME;
            }

            // make it happen :-)
            if (selection.length() > 0)
                where = selection.toString();
            // no selection arguments are passed as null
            final String[] whereArgsArray = !whereArgs.isEmpty() ? whereArgs.toArray(new String[0])
                    : null;
            // The FROM clause is either the plant table alone or the join text built above.
            final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            query.setTables(tableName);
            mCursor = query.query(mDatabase, projection, where, whereArgsArray,
                    null, null, sortOrder);
            Log.d(TAG, "refresh: tables " + tableName);
            Log.d(TAG, "refresh: selection " + where);
            Log.d(TAG, "refresh: " + mCursor.getCount() + " rows");

            // decide which column numbers to map to the view fields
            final int[] dataMap;
            // Only the first three projection columns are bound, since SimpleCursorAdapter maps as
            // many columns as there are view ids: scientific name, common name and photo id, with
            // the two name rows swapped when common names come first.
            if (sortScientificFirst)
                dataMap = new int[]{R.id.line1, R.id.line2, R.id.photo};
            else
                dataMap = new int[]{R.id.line2, R.id.line1, R.id.photo};

            // The adapter is given the cursor returned by DbUtil.addIdColumn, while clicks and the
            // dialog keep reading mCursor by position.
            final Cursor cursor = DbUtil.addIdColumn(mCursor);

            // strap it to the list
            final SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                    this, R.layout.plant_listitem,
                    cursor, projection, dataMap, 0) {

                // Called for the photo column; the cell value is a photo id rather than an image
                // path, so the bitmap is fetched from PlantPhotos.
                @Override
                public void setViewImage(ImageView v, String photoId) {
                    final Bitmap bm = mPlantPhotos.get(photoId).getBitmap();
                    if (bm != null)
                        v.setImageBitmap(bm);
                    else
                        // photo not found, make it transparent
                        v.setImageResource(R.color.form_image_blank);
                }

                // Runs after the default binding to style the names, hide the NULL placeholder and
                // mark non-native plants.
                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    super.bindView(view, context, cursor);

                    // don't highlight this line even if it's selected by some other list
                    view.setSelected(false);

                    final TextView line1;
                    final TextView line2;
                    // line1 always ends up as the view showing the scientific name and line2 as
                    // the common name, whichever order the rows are in.
                    if (sortScientificFirst) {
                        line1 = view.findViewById(R.id.line1);
                        line2 = view.findViewById(R.id.line2);
                    } else {
                        line2 = view.findViewById(R.id.line1);
                        line1 = view.findViewById(R.id.line2);
                    }

                    // the scientific name is italicized (not bold)
                    line1.setTypeface(null, Typeface.ITALIC);
                    line2.setTypeface(null, Typeface.NORMAL);
                    if ("NULL".equalsIgnoreCase(cursor.getString(cursor
                            .getColumnIndex(PLANT_DB_COLUMN_COMMON_NAME)))) {
                        // it's not really null
                        line2.setText(null);
                    }

                    // append asterisk to non-native plants
                    final int colIndexNativeStatus = cursor
                            .getColumnIndex(PLANT_DB_COLUMN_NSTATUS);
                    // An nstatus of 0 to 3 counts as native; any other value, such as 4 or 5, gets
                    // the asterisk.
                    final int nativeStatus = cursor.getInt(colIndexNativeStatus);
                    final boolean isNative = (nativeStatus >= 0) && (nativeStatus <= 3);
                    if (!isNative) {
                        // The mark goes on the top row, R.id.line1, whatever name it holds; for a
                        // row showing Acer rubrum it becomes Acer rubrum followed by a small
                        // raised asterisk.
                        final TextView line = view.findViewById(R.id.line1);
                        line.setText(HtmlCompat.fromHtml(line.getText().toString()
                                + "<sup><small>&nbsp;&#42;</small></sup>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                    }
                }
            };
            // Setting a new adapter replaces the old rows; the buttons below are then enabled only
            // when the search box holds text.
            mListView.setAdapter(adapter);

            // show/hide the buttons
            findViewById(R.id.button_clear_search).setEnabled(mSearchText.getText().length() > 0);
            findViewById(R.id.button_use).setEnabled(mSearchText.getText().length() > 0);
        }

        /**
         * @return true if the user has selected a plant, or if the base activity reports changes.
         */
        @Override
        protected boolean isDirty() {
            return mDirty || super.isDirty();
        }

        /**
         * Always returns RESULT_CANCELED, with the taxon extra (possibly null) and an optional
         * errorMessage extra; onActivityResult reads only the extras.
         */
        @Override
        public void saveAndExit(String errorMessage) {
            // A non-null selection is pushed to the front of the recent list before leaving,
            // including a taxon that was only passed in by the caller.
            if (mSelectedScientificName != null)
                addRecentPlant(mSelectedScientificName);

            final Intent resultIntent = new Intent();
            resultIntent.putExtra("taxon", mSelectedScientificName);
            if (errorMessage != null)
                resultIntent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorMessage);
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        }

        /**
         * Reads the recent names, newest first, from a JSON array stored as text; a missing entry
         * gives an empty list, while unparseable text throws a RuntimeException.
         */
        private List<String> getRecentPlants() {
            final List<String> result = new ArrayList<String>();

            final String saved = getSharedPreferences(TAG, MODE_PRIVATE)
                    .getString("recentScientificNames", null);
            if (saved != null) {
                final JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(saved);
                } catch (JSONException jsonException) {
                    Log.e(TAG, jsonException.toString(), jsonException);
                    throw new RuntimeException(jsonException);
                }
                for (int position = 0; position < jsonArray.length(); ++position) {
                    final String scientificName = jsonArray.optString(position);
                    result.add(scientificName);
                }
            }

            return result;
        }

        /**
         * Moves or inserts a name at the front and trims to RECENT_PLANT_LIMIT; for saved [A, B,
         * C], adding B stores [B, A, C], and with 20 saved a new name drops the last one.
         */
        private boolean addRecentPlant(String newScientificName) {
            final List<String> newList = getRecentPlants();
            if (newList.contains(newScientificName)) { // move to top of list
                newList.remove(newScientificName);
            }
            newList.add(0, newScientificName);  // new item to top
            while (newList.size() > RECENT_PLANT_LIMIT) {
                newList.remove(newList.size() - 1);
            }

            final JSONArray toSave = new JSONArray();
            for (String scientificName : newList) {
                toSave.put(scientificName);
            }

            final SharedPreferences.Editor edit =
                    getSharedPreferences(TAG, MODE_PRIVATE).edit();
            edit.putString("recentScientificNames", toSave.toString());
            // commit writes synchronously and reports success, so the list is stored before finish
            // runs.
            return edit.commit();
        }

        /**
         * Set whenever a name is chosen from the list, the dialog or the search box; isDirty
         * combines it with the base activity's state.
         */
        public boolean mDirty = false;

        /**
         * Hides the view for null or empty text; otherwise the text is rendered as HTML so
         * entities such as &#169; in the photo credit show as symbols.
         */
        private static void setOrRemove(TextView textView, String text) {
            if (text == null || text.length() == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }

        /**
         * Builds the detail dialog for one row from mCursor: names, photo, credit, family, life
         * form, native status and rarity, plus a link to the website entry.
         */
        private void showTaxonDialog(int position) {
            mCursor.moveToPosition(position);
            // customtaxon is present only when the custom join is active; otherwise the name comes
            // from the taxon column.
            int columnIndex = mCursor.getColumnIndex(CUSTOM_DB_COLUMN_SCIENTIFIC_NAME);
            if (columnIndex == -1)
                columnIndex = mCursor.getColumnIndex(PLANT_DB_COLUMN_SCIENTIFIC_NAME);
            final String scientificName = mCursor.getString(columnIndex);
            final String commonName = mCursor.getString(mCursor
                    .getColumnIndex(PLANT_DB_COLUMN_COMMON_NAME));
            final String photoId = mCursor.getString(mCursor
                    .getColumnIndex(PLANT_DB_COLUMN_PHOTO_ID));
            String photoCredit = mCursor.getString(mCursor
                    .getColumnIndex(PLANT_DB_COLUMN_CREDIT));
            String family = mCursor.getString(mCursor
                    .getColumnIndex(PLANT_DB_COLUMN_FAMILY));
            String lifeform = mCursor.getString(mCursor
                    .getColumnIndex(PLANT_DB_COLUMN_LIFEFORM));
            String nativeStatus = mCursor.getString(mCursor
                    .getColumnIndex(PLANT_DB_COLUMN_NSTATUS));
            // Rarity is read only when the cursor has that column, and stays null otherwise, which
            // hides its row.
            String rarity = null;
            if (mCursor.getColumnIndex(PLANT_DB_COLUMN_RARITY) != -1)
                rarity = mCursor.getString(mCursor
                        .getColumnIndex(PLANT_DB_COLUMN_RARITY));

            if (photoCredit != null && photoCredit.length() > 0) {
                // A credit starting with 8 or 9 gets 19 in front and one starting with 0 to 3 gets
                // 20, as a year; 97 becomes 1997 and 05 becomes 2005, while other starts are left
                // as they are.
                if (photoCredit.startsWith("8") || photoCredit.startsWith("9"))
                    photoCredit = "19" + photoCredit;  // 19xx
                else if (photoCredit.startsWith("0")
                        || photoCredit.startsWith("1")
                        || photoCredit.startsWith("2")
                        || photoCredit.startsWith("3"))
                    photoCredit = "20" + photoCredit;  // 20xx

                photoCredit = "Photo &#169;" +
                        photoCredit;
            }

            // Family is shown in title case, ROSACEAE becoming Rosaceae; one-letter or empty
            // values are left unchanged.
            if (family != null && family.length() > 1)
                family = family.substring(0, 1).toUpperCase() + family.substring(1).toLowerCase();

            // Codes 1 to 5 become labels and 0 hides the row; any other value is shown as its raw
            // text.
            if ("0".equals(nativeStatus)) {
                nativeStatus = null;
            } else if ("1".equals(nativeStatus)) {
                nativeStatus = "Native";
            } else if ("2".equals(nativeStatus)) {
                nativeStatus = "Native";
            } else if ("3".equals(nativeStatus)) {
                nativeStatus = "Native invasive";
            } else if ("4".equals(nativeStatus)) {
                nativeStatus = "Non-native";
            } else if ("5".equals(nativeStatus)) {
                nativeStatus = "Non-native invasive";
            }

            if (rarity != null && rarity.length() > 0) {
                rarity = "Rarity: "
                        + rarity;
            }

            final LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the view becomes the dialog's content.
            final View view = inflater.inflate(R.layout.plant_listitem_long, null, false);
            setOrRemove(view.findViewById(R.id.scientificName), scientificName);
            // The text NULL stands for a missing common name and is hidden, as in the list row.
            setOrRemove(view.findViewById(R.id.commonName), "NULL".equalsIgnoreCase(commonName) ? null : commonName);
            setOrRemove(view.findViewById(R.id.photoCredit), photoCredit);
            setOrRemove(view.findViewById(R.id.family), family);
            setOrRemove(view.findViewById(R.id.lifeform), lifeform);
            setOrRemove(view.findViewById(R.id.status), nativeStatus);
            setOrRemove(view.findViewById(R.id.rarity), rarity);
            final TextView photoCreditTextView = view.findViewById(R.id.photoCredit);
            // getTextSize returns pixels, so the new size is set in pixel units to get exactly
            // three quarters of the current size.
            photoCreditTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, photoCreditTextView.getTextSize() * 0.75f);  // make it 75%

            final ImageView img = view.findViewById(R.id.photoLarge);
            // The same lookup and transparent fallback as the list rows, using the larger image
            // view.
            final Bitmap bm = mPlantPhotos.get(photoId).getBitmap();
            if (bm != null)
                img.setImageBitmap(bm);
            else
                // photo not found, make it transparent
                img.setImageResource(R.color.form_image_blank);

            String encoded;
            try {
                // The name is URL-encoded before it goes into the link; a space becomes +, so Acer
                // rubrum is inserted as Acer+rubrum.
                encoded = URLEncoder.encode(scientificName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e + ": '" + scientificName + "'");
            }
            // The encoded name fills the format placeholder of the configured website link.
            final String uri = String.format(getString(R.string.config_url_openOnEvbevia), encoded);
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

            view.findViewById(R.id.openOnEvbevia).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(browserIntent);
                }
            });

            // The link button is enabled or disabled once, when the dialog is built, from
            // NetworkUtil.isConnected.
            view.findViewById(R.id.openOnEvbevia)
                    .setEnabled(NetworkUtil.isConnected(this, false));

            new AlertDialog.Builder(this)
                    .setTitle(scientificName)
                    .setView(view)
                    .setPositiveButton(R.string.button_select, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Select makes this row's name the result and leaves at once; cancel
                            // only closes the dialog and keeps the screen open.
                            mSelectedScientificName = scientificName;
                            mDirty = true;
                            saveAndExit(null);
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
    }


    // -------------------------------------------------------------------------

    private static final String INTENT_EXTRA_PROJECT_PLANT_LIST = "projectPlantList";
    /**
     * Label for the project list in the type spinner; sent by fetch only together with a non-empty
     * list, as is the list extra above.
     */
    private static final String INTENT_EXTRA_PROJECT_PLANT_LIST_NAME = "projectPlantListName";
    /**
     * Set by saveAndExit when PlantActivity leaves because of a problem; its presence makes
     * onActivityResult call onPlantError instead of onPlantResult.
     */
    private static final String INTENT_EXTRA_ERROR_MESSAGE = "errorMessage";

    /**
     * File name of the plant database inside the app's databases directory.
     */
    private static final String PLANT_DB_NAME = "px0.sqlite";
    private static final String PLANT_DB_TABLE = "plist";

    /**
     * The column is named taxon, the same text used as the intent extra key for the chosen name.
     */
    private static final String PLANT_DB_COLUMN_SCIENTIFIC_NAME = "taxon";
    private static final String PLANT_DB_COLUMN_COMMON_NAME = "common";
    private static final String PLANT_DB_COLUMN_FAMILY = "family";
    private static final String PLANT_DB_COLUMN_NSTATUS = "nstatus";
    private static final String PLANT_DB_COLUMN_PHOTO_ID = "photoid";
    private static final String PLANT_DB_COLUMN_LIFEFORM = "lifeform";
    private static final String PLANT_DB_COLUMN_CREDIT = "credit";
    private static final String PLANT_DB_COLUMN_RARITY = "rarity";

    /**
     * Name of the temporary table that fillCustomPlantList recreates and refresh joins against for
     * project and custom lists.
     */
    private static final String CUSTOM_DB_TABLE = "customplants";

    private static final String CUSTOM_DB_COLUMN_SCIENTIFIC_NAME = "customtaxon";

    /**
     * Callback for one picker request; onPlantResult can receive null when the screen closes
     * without a selection.
     */
    public static interface PlantResultListener {
        public void onPlantResult(String newScientificName);

        public void onPlantError(String errorMessage);
    }


    /**
     * Each call returns a new code starting at 2000, so separate pickers in one activity can be
     * told apart in onActivityResult.
     */
    public int allocRequestCode() {
        return mNextRequestCode++;
    }

    /**
     * Only one listener per code is allowed; a second registration or a null listener throws, so
     * register once per allocated code.
     */
    public void setPlantResultListener(int requestCode, PlantResultListener listener) {
        if (mListeners.containsKey(requestCode))
            throw new IllegalStateException("Listener already registered for request code '"
                    + requestCode + "'");
        if (listener == null)
            throw new IllegalArgumentException("null listener");
        mListeners.put(requestCode, listener);
    }

    /**
     * Starts PlantActivity for a registered request code, passing the project list, its label and
     * the current taxon as extras.
     */
    public void fetch(int requestCode, Activity activity, List<String> plantList,
                      String plantListName, String currentScientificName) {
        final PlantResultListener listener = mListeners.get(requestCode);
        if (listener == null)
            throw new IllegalStateException("must set listener");

        if (activity == null)
            throw new IllegalArgumentException("bad activity");

        final Intent intent = new Intent(activity, PlantActivity.class);
        // A null or empty list sends neither the list nor its label, so the screen shows no
        // project entry.
        if (plantList != null && !plantList.isEmpty()) {
            intent.putStringArrayListExtra(PlantHelper.INTENT_EXTRA_PROJECT_PLANT_LIST,
                    plantList instanceof ArrayList<?> ? (ArrayList<String>) plantList :
                            new ArrayList<String>(plantList));
            intent.putExtra(PlantHelper.INTENT_EXTRA_PROJECT_PLANT_LIST_NAME, plantListName);
        }
        // The current taxon becomes the screen's initial selection and is returned unchanged if
        // the user leaves without choosing.
        if (currentScientificName != null)
            intent.putExtra("taxon",
                    currentScientificName);

        Log.d(TAG, "fetch");
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * Returns false for request codes this helper did not register, so the caller can offer the
     * result to other handlers; registered codes return true.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        final PlantResultListener listener = mListeners.get(requestCode);
        if (listener == null)
            return false;

        Log.d(TAG, "onActivityResult: matching request code");

        // A result without data, such as when the activity is finished without a result intent, is
        // consumed without calling the listener.
        if (data == null)
            return true;

        final String scientificName = data.getStringExtra("taxon");
        final String errorMessage = data.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);

        // The result code is not checked, since PlantActivity always sets RESULT_CANCELED; an
        // error message takes precedence over the taxon.
        if (errorMessage != null)
            listener.onPlantError(errorMessage);
        else
            listener.onPlantResult(scientificName);

        return true;
    }

}
