/*
 * Keeps each project's observations as one row per record, holding the record's JSON text keyed by
 * project id. set() replaces a project's whole list, getIds() returns its row ids in insertion
 * order, and getJson() or getObservation() load one row by id. Each instance opens its own
 * database handle in the constructor and must be released with close().
 */
package org.evbevia.observerpro.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elravik.util.LogT;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.evbevia.observerpro.model.Observation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the observation records of each project as JSON rows in a local SQLite database.
 */
public class ProjectObservations implements Closeable {
    private static final String TAG = ProjectObservations.class.getSimpleName();

    /**
     * A fresh helper is built on every call; the table is created the first time the file is
     * opened. Because onUpgrade does nothing, raising DB_VERSION alone leaves the existing table
     * unchanged.
     */
    private static SQLiteDatabase openDatabase(Context context, boolean writable) {
        String name = DB_PROJECT_OBSERVATIONS + ".sqlite";
        int version = DB_VERSION;
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, name, null, version) {

            @Override
            public void onCreate(SQLiteDatabase database) {
                StringBuilder sql = new StringBuilder(256);
                sql.append("CREATE TABLE IF NOT EXISTS ").append(DB_PROJECT_OBSERVATIONS).append(" ( ");

                // AUTOINCREMENT keeps ids from being reused after deletes, so ids fetched before a
                // set() never point at the records it inserts.
                sql.append(DB_COLUMN.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                sql.append(", ").append(DB_COLUMN.PROJECT_ID).append(" TEXT");
                sql.append(", ").append(DB_COLUMN.JSON).append(" TEXT"); // todo index?

                sql.append(" );");

                database.execSQL(sql.toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // TODO: Upgrade database. maybe needed for index?
            }
        };
        return writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
    }

    private static final String DB_PROJECT_OBSERVATIONS = "projectObservations";
    private static final int DB_VERSION = 1;

    private static final class DB_COLUMN {
        private static final String ID = "_id";
        private static final String PROJECT_ID = "projectId";
        // maybe eventually add a couple "index"-purposed fields here...
        private static final String JSON = "json";
    }

    private final Context mContext;
    private final SQLiteDatabase mDatabase;

    public ProjectObservations(Context context, boolean writable) {
        mContext = context;
        mDatabase = openDatabase(mContext, writable);
    }

    @Override
    public void close() {
        mDatabase.close();
    }

    /**
     * The delete runs outside the transaction, so old rows stay removed even if the inserts roll
     * back. A null array just clears the project. Each element has to be a JSON object: for
     * anything else optJSONObject returns null and toString throws, which rolls back the inserts.
     */
    public void set(String projectId, JSONArray array) {
        int removed = mDatabase.delete(DB_PROJECT_OBSERVATIONS, DB_COLUMN.PROJECT_ID + "=?", new String[]{ projectId });
        LogT.d(TAG, "set: '" + projectId + "' removed " + removed);

        if (array == null) {
            return;
        }

        // One transaction commits all inserts together instead of committing each row separately.
        mDatabase.beginTransaction();
        long totalBytes = 0;
        String biggestJson = null;
        try {
            for (int ii = 0; ii < array.length(); ++ii) {
                String json = array.optJSONObject(ii).toString();
                if ((biggestJson == null) || (json.length() > biggestJson.length())) {
                    biggestJson = json;
                }
                // Counts characters rather than encoded bytes and feeds only the log line below.
                totalBytes += (projectId.length() + json.length());

                ContentValues values = new ContentValues();
                values.put(DB_COLUMN.PROJECT_ID, projectId);
                values.put(DB_COLUMN.JSON, json);
                mDatabase.insert(DB_PROJECT_OBSERVATIONS, null, values);
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }

        LogT.d(TAG, "set: '" + projectId + "' added " + array.length());
        Log.d(TAG, "set: '" + projectId + "' " +
                "|records|=" + array.length() + " |bytes|=" + totalBytes + " " +
                "|avgBytes|=" + ((array.length() > 0) ? (totalBytes / array.length()) : 0) + " " +
                "|biggest|=" + ((biggestJson != null) ? (biggestJson.length()) : -1)
        );
    }

    /**
     * Ordering by _id returns rows in the order set() inserted them, which is the order of the
     * original array.
     */
    private Cursor getCursor(String projectId) {
        String orderBy = DB_COLUMN.ID; // todo think about this sort order

        Cursor cursor = null;
        String[] columns = { DB_COLUMN.ID, DB_COLUMN.JSON, DB_COLUMN.PROJECT_ID }; // SELECT..
        String selection = DB_COLUMN.PROJECT_ID + "=?"; // WHERE..
        String[] selectionArgs = { projectId };
        // groupBy, having
        cursor = mDatabase.query(DB_PROJECT_OBSERVATIONS, columns, selection, selectionArgs, null, null, orderBy);

        LogT.d(TAG, "getCursor: count " + cursor.getCount());
        return cursor;
    }

    /**
     * A null project id gives an empty array without querying.
     */
    public long[] getIds(String projectId) {
        List<Long> idList = new ArrayList<>();

        if (projectId != null) {
            // populate list from database query
            Cursor cursor = getCursor(projectId);
            int id_column = cursor.getColumnIndexOrThrow(DB_COLUMN.ID);
            while (cursor.moveToNext()) {
                idList.add(cursor.getLong(id_column));
            }
            cursor.close();
        }

        // convert list to primitive array
        long[] ids = new long[idList.size()];
        for (int jj = 0; jj < idList.size(); jj++) {
            ids[jj] = idList.get(jj);
        }

        return ids;
    }

    /**
     * JSON parse errors become unchecked; an unknown id passes null JSON to the factory.
     */
    public Observation getObservation(long id) {
        // todo make this not re-constitute Observation every time
        try {
            JSONObject json = getJson(id);
            return Observation.createObservationFromRecordJSON(mContext, null, json);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    public JSONObject getJson(long id) throws JSONException {
        Cursor cursor = null;
        String[] columns = { DB_COLUMN.ID, DB_COLUMN.JSON };
        // The id is a long, so concatenating it into the clause adds only digits; the "1" limit
        // stops at the single match.
        String selection = DB_COLUMN.ID + "=" + id;
        cursor = mDatabase.query(DB_PROJECT_OBSERVATIONS, columns, selection, null, null, null, null, "1");
        try {
            int json_column = cursor.getColumnIndexOrThrow(DB_COLUMN.JSON);
            if (cursor.moveToFirst()) {
                return new JSONObject(cursor.getString(json_column));
            }
        } finally {
            cursor.close();
        }

        // Reached when no row has this id.
        return null;
    }
}
