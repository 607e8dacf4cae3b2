/*
 * Parses one downloadable map tileset record from server JSON and ties it to a local file. getURL
 * builds the download address from a configured base and the filename, and getFile resolves that
 * address to a cached file or an absolute local path. fetch, exists and evict all act on that
 * resolved file. The static refreshMapCacheEntries replaces the stored entry list with a fresh
 * server list, deletes cached files no longer referenced and can requeue downloads. Entries never
 * change once built.
 */
package org.evbevia.observerpro.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.services.DownloadService;
import org.evbevia.observerpro.util.EvbeviaApiUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.HttpUtil2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models an entry in the list of available map caches.
 */
public class MapCacheEntry implements Comparable<MapCacheEntry> {

  private static final String TAG = MapCacheEntry.class.getSimpleName();

  /**
   * Kept verbatim so the entry can be stored again and compared as text.
   */
  private final String mJson;
  private final String mId;
  private final String mName;
  private final String mDescription;
  private final String mFilename;
  private final float mFilesizeMB;
  private final String mCounty;
  private final int mZoomLow;
  private final int mZoomHigh;
  private final double mBoundsWest;
  private final double mBoundsNorth;
  private final double mBoundsEast;
  private final double mBoundsSouth;

  /**
   * The keys mcid, name, description, filename and county are required and throw JSONException
   * when absent. Size and bounds fall back to NaN and the zoom levels to -1, so callers must check
   * for those markers.
   */
  public MapCacheEntry(String json) throws JSONException {
    mJson = json;
    JSONObject jsonObject = new JSONObject(json);
    mId = jsonObject.getString("mcid");
    mName = jsonObject.getString("name");
    mDescription = jsonObject.getString("description");
    mFilename = jsonObject.getString("filename");
    mFilesizeMB = (float) jsonObject.optDouble("filesize", Double.NaN);
    mCounty = jsonObject.getString("county");
    mZoomLow = jsonObject.optInt("lowz", -1);
    mZoomHigh = jsonObject.optInt("highz", -1);
    mBoundsWest = jsonObject.optDouble("west", Double.NaN);
    mBoundsNorth = jsonObject.optDouble("north", Double.NaN);
    mBoundsEast = jsonObject.optDouble("east", Double.NaN);
    mBoundsSouth = jsonObject.optDouble("south", Double.NaN);
  }

  public String getJson() {
    return mJson;
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  public String getDescription() {
    return mDescription;
  }

  public String getFilename() {
    return mFilename;
  }

  public float getFilesizeMB() {
    return mFilesizeMB;
  }

  public String getCounty() {
    return mCounty;
  }

  public int getZoomLow() {
    return mZoomLow;
  }

  public int getZoomHigh() {
    return mZoomHigh;
  }

  public double getBoundsWest() {
    return mBoundsWest;
  }

  public double getBoundsNorth() {
    return mBoundsNorth;
  }

  public double getBoundsEast() {
    return mBoundsEast;
  }

  public double getBoundsSouth() {
    return mBoundsSouth;
  }

  /**
   * Orders entries by their raw JSON text, so the order follows the character sequence of the
   * whole record rather than any one field. Two entries compare equal only when their JSON strings
   * are identical.
   */
  @Override
  public int compareTo(MapCacheEntry mapCacheEntry) {
    return mJson.compareTo(mapCacheEntry.mJson);
  }

  /**
   * Drops one trailing slash from the configured base before joining, so a base ending in "tiles/"
   * with filename "a.map" gives "tiles/a.map" rather than a double slash.
   */
  public String getURL(Context context) {
    String urlTilesets = context.getString(R.string.config_url_tilesets);
    if (urlTilesets.endsWith("/")) {
      urlTilesets = urlTilesets.substring(0, urlTilesets.length() - 1);
    }
    return urlTilesets + "/" + mFilename;
  }

  /**
   * The returned file may not exist, so callers test it with exists(). The cache location for the
   * URL wins when present; an absolute filename is used only when the cached copy is missing and
   * that path exists.
   */
  public File getFile(Context context) {
    String urlString = getURL(context);
    File file = new HttpUtil2.HttpCache(context).get(Uri.parse(urlString));
    if (file.exists()) {
      return file;
    }
    // Fall back to an absolute local file path.
    if (mFilename.startsWith("/")) {
      File otherFile = new File(mFilename);
      if (otherFile.exists()) {
        return otherFile;
      }
    }
    return file;
  }

  /**
   * Download a map tileset in the background.
   */
  public void fetch(Context context) {
    Log.d(TAG, "fetch " + mName);
    String urlString = getURL(context);
    // Resolved through getFile, so when only an absolute local file exists the download is written
    // to that path.
    File file = getFile(context);
    File dir = file.getParentFile();
    // Creating the parent directories and an empty target file before queueing means exists()
    // reports true from here on, even while the download is still pending.
    try {
      if (!dir.isDirectory()) {
        if (!dir.mkdirs()) {
          throw new IOException("mkdirs");
        }
      }
      if (!file.exists()) {
        if (!file.createNewFile()) {
          throw new IOException("createNewFile");
        }
      }
    } catch (IOException e) {
      // This is a runtime problem ...
      throw new RuntimeException(e);
    }
    DownloadService.queue(context, mName, urlString, file,
        DownloadService.FLAGS.USE_MODIFY_TIME | DownloadService.FLAGS.RESET_MAP_TILES);
  }

  public boolean exists(Context context) {
    File file = getFile(context);
    return file.exists();
  }

  /**
   * Only the cache location for the URL is deleted, never the absolute-path fallback that getFile
   * may return. The stored modify time for the URL is cleared whether or not a file was found.
   */
  public void evict(Context context) {
    File file;
    String urlString = getURL(context);
    file = new HttpUtil2.HttpCache(context).get(Uri.parse(urlString));
    if (file.exists()) {
      // This is fire-and-forget.
      boolean didDelete = file.delete();
      if (! didDelete) {
        Log.w(TAG, "evict: delete failed");
      }
    }
    new HttpUtil2.HttpModifyTime(context).remove(Uri.parse(urlString));
  }

  /**
   * Refresh the list of map tilesets from the server and remove any that
   * disappeared.
   * @param fetchTilesets If true, begin downloading again any tilesets that
   *                      are already cached.
   * @return True if the refresh succeeded; false otherwise.
   */
  public static boolean refreshMapCacheEntries(Context context, boolean fetchTilesets) {
    List<MapCacheEntry> fetchedMapCacheEntries;
    Set<String> oldPaths;
    Set<String> newPaths;

    // Make sure we've got an API token.
    String apiToken = EvbeviaUserUtil.getApiToken(context);
    // Without a token no request is made, and the stored list and files stay as they were.
    if (null == apiToken) {
      Log.w(TAG, "refreshMapCacheEntries: missing API token, aborting");
      return false;
    }

    // Cache the old paths.
    oldPaths = new TreeSet<>();
    // Old paths must be gathered before setMapCacheEntries overwrites the stored list, otherwise
    // the files of entries that vanished could no longer be located.
    for (MapCacheEntry mapCacheEntry : EvbeviaUserUtil.getMapCacheEntries(context)) {
      File file = mapCacheEntry.getFile(context);
      if (file.exists()) {
        oldPaths.add(file.getAbsolutePath());
      }
    }

    // Fetch and update the user's map tilesets.
    try {
      fetchedMapCacheEntries = EvbeviaApiUtil.getMapCacheEntries(context, apiToken);
    } catch (IOException | InterruptedException | JSONException e) {
      Log.w(TAG, "refreshMapCacheEntries: getMapCacheEntries failed, aborting");
      return false;
    }
    if (null == fetchedMapCacheEntries) {
      Log.w(TAG, "refreshMapCacheEntries: getMapCacheEntries failed, aborting");
      return false;
    }
    // An empty server list counts as a failure. Returning here leaves the stored list and every
    // cached file in place instead of deleting them all as orphans.
    if (fetchedMapCacheEntries.isEmpty()) {
      Log.d(TAG, "refreshMapCacheEntries: no entries, aborting");
      return false;
    }
    Log.d(TAG, "refreshMapCacheEntries: loaded " + fetchedMapCacheEntries.size() +
            " entries");
    EvbeviaUserUtil.setMapCacheEntries(context, fetchedMapCacheEntries);

    // Cache the new paths.
    newPaths = new TreeSet<>();
    // New paths include files not yet downloaded, so a cached file whose entry is still listed is
    // kept.
    for (MapCacheEntry mapCacheEntry : fetchedMapCacheEntries) {
      File file = mapCacheEntry.getFile(context);
      newPaths.add(file.getAbsolutePath());
    }

    // If the filenames have changed, remove any orphaned files.
    for (String oldPath : oldPaths) {
      // Example: if an entry's filename changed from a.map to b.map, the path for a.map is in
      // oldPaths but not newPaths, so it is deleted. The result of delete is ignored.
      if (! newPaths.contains(oldPath)) {
        Log.d(TAG, "refreshMapCacheEntries: removing orphaned '" + oldPath + "'");
        new File(oldPath).delete();
      }
    }

    // If the user has chosen to fetch tilesets eagerly, begin downloads of
    // the tilesets that are already cached.
    if (fetchTilesets) {
      // Only entries whose file already exists are downloaded again; entries never fetched stay
      // that way.
      for (MapCacheEntry mapCacheEntry : fetchedMapCacheEntries) {
        if (mapCacheEntry.exists(context)) {
          mapCacheEntry.fetch(context);
        }
      }
    }

    return true;
  }
}
