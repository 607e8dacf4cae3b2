package org.evbevia.observerpro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.MapCacheEntry;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists map files the user downloaded into the public Downloads directory as MapCacheEntry
 * objects. They are never deleted here; evicting one only hides it through a suppress set kept in
 * SharedPreferences.
 */
public class DownloadedOfflineTiles {
    private static final String TAG = DownloadedOfflineTiles.class.getSimpleName();
    private static final String KEY_SUPPRESS_SET = "suppress";

    private static class UserManagedMapCacheEntry extends MapCacheEntry {
        public UserManagedMapCacheEntry(String jsonString) throws JSONException {
            super(jsonString);
        }

        /**
         * Override of default method.
         * Don't care anything about downloads that are spoofed as cache entries,
         * except handle suppress set.
         * @param c Context
         * @return Whether the not-actually-cache-entry exists and is not suppressed
         */
        @Override
        public boolean exists(Context c) {
            Log.d(TAG, "exists '" + getName() + "'");

            // Every entry shares one preferences file named by TAG. The suppress set holds
            // getFilename() values, and removeStateSuppressSetEntries treats them as file paths.
            SharedPreferences store = c.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            Set<String> suppress = store.getStringSet(KEY_SUPPRESS_SET, null);

            // The set is null until the first evict, so no entry is suppressed then.
            if (suppress != null && suppress.contains(getFilename())) {
                Log.d(TAG, "exists '" + getName() + "' suppressed");
                return false;
            }

            // File presence is not checked here; getDownloadedOfflineTiles only lists files that
            // exist and are non-empty.
            return true;
        }

        /**
         * Override of default method.
         * Can't delete user-managed downloads, add to suppress set.
         * @param c Context
         */
        @Override
        public void evict(Context c) {
            Log.d(TAG, "evict '" + getName() + "'");

            SharedPreferences store = c.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // Copy, the set returned by SharedPreferences must not be modified
            Set<String> suppress = new TreeSet<>(store.getStringSet(KEY_SUPPRESS_SET, new TreeSet<String>()));

            // Evicting an already suppressed entry leaves the set unchanged.
            suppress.add(getFilename());

            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // following exists() already sees the change.
            store.edit().putStringSet(KEY_SUPPRESS_SET, suppress).apply();
        }

        /**
         * Override of default method.
         * Allow re-instating cached layers and re-checking spoofed-cache-entry suppressed set.
         * @param c Context
         */
        @Override
        public void fetch(Context c) {
            Log.d(TAG, "fetch '" + getName() + "'");

            SharedPreferences store = c.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // Copy, the set returned by SharedPreferences must not be modified
            Set<String> suppress = new TreeSet<>(store.getStringSet(KEY_SUPPRESS_SET, new TreeSet<String>()));

            // Removing a filename that is not in the set is harmless, and the set is still written
            // back.
            suppress.remove(getFilename());

            store.edit().putStringSet(KEY_SUPPRESS_SET, suppress).apply();
        }
    }

    /**
     * Handle removal of downloads from the device's file system.
     * @param c Context
     */
    public static void removeStateSuppressSetEntries(Context c) {
        // Drops suppress entries whose file is gone, so the set does not grow without bound. A
        // file later downloaded again to the same path is then shown rather than staying hidden.
        SharedPreferences store = c.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Copy, the set returned by SharedPreferences must not be modified
        Set<String> suppress = new TreeSet<>(store.getStringSet(KEY_SUPPRESS_SET, new TreeSet<String>()));
        Set<String> remove = new TreeSet<>();

        // Matches are gathered in a separate set, because removing from the set being iterated
        // would throw ConcurrentModificationException.
        for (String filename : suppress) {
            File f = new File(filename);

            if (!f.exists()) {
                remove.add(filename);
            }
        }

        Log.d(TAG, "removeStateSuppressSetEntries: removing " + remove.size() + " of " +
                suppress.size() + " suppress set entries");

        // Skip the write when no entry is stale.
        if (!remove.isEmpty()) {
            suppress.removeAll(remove);

            store.edit().putStringSet(KEY_SUPPRESS_SET, suppress).apply();
        }
    }

    /**
     * Find all downloaded offline tiles on device.
     * Interpret user-managed downloads as MapCacheEntry objects.
     * @param c Context
     * @return List of user-managed downloads
     */
    public static List<MapCacheEntry> getDownloadedOfflineTiles(Context c) {
        List<MapCacheEntry> list = new ArrayList<>();
        String prefix = c.getString(R.string.config_downloaded_offline_tiles_prefix);
        String suffix = c.getString(R.string.config_downloaded_offline_tiles_suffix);
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (downloadsDir == null) {
            // The 'Downloads' system directory is not a guarantee, might vanish
            Log.d(TAG, "get: no downloads directory, aborting");
            return list;
        }

        File[] files = downloadsDir.listFiles();

        // listFiles() returns null when the path is not a directory or cannot be read.
        if (files == null || files.length == 0) {
            Log.d(TAG, "get: empty downloads directory, aborting");
            return list;
        }

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String filename = f.getName();

            if (filename.startsWith(prefix) && filename.endsWith(suffix)) {
                try {
                    JSONObject json = new JSONObject();
                    // Spoof requirements of MapCacheEntry constructor from JSON
                    json.put("mcid", TAG + "-" + f.getName());
                    json.put("name", f.getName());
                    json.put("description", f.getAbsolutePath());
                    // The absolute path serves as the filename. removeStateSuppressSetEntries
                    // builds a File straight from each suppressed value.
                    json.put("filename", f.getAbsolutePath());
                    // Size in MiB, e.g. 5242880 bytes / 1048576 = 5.0.
                    json.put("filesize", (double) f.length() / (1024.0 * 1024.0));
                    json.put("county", "---");

                    MapCacheEntry entry = new UserManagedMapCacheEntry(json.toString());

                    // The file is resolved through MapCacheEntry.getFile(). A zero-length download
                    // is logged as missing and left out.
                    File entryFile = entry.getFile(c);

                    if (entryFile.exists() && entryFile.length() != 0) {
                        list.add(entry);

                        Log.d(TAG, "get: added '" + entry.getFilename() + "'");
                    } else {
                        Log.w(TAG, "get: missing '" + entryFile.getAbsolutePath() + "'");
                    }
                } catch (JSONException e) {
                    // A JSON failure skips only this file; the scan goes on.
                    Log.e(TAG, "get error: " + e.toString(), e);
                }
            }
        }

        return list;
    }
}
