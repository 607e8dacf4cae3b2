package org.evbevia.observerpro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.evbevia.observerpro.model.MapCacheEntry;

/**
 * Holds the zip files of offline map tiles and provides tile overlays
 * that read tiles from them.
 */
public class OfflineTilesUtil {

  private final static String TAG = OfflineTilesUtil.class.getSimpleName();

  // The open tile set zip files.  Also used as the lock for mInvalidateOnResetDone.
  private final List<ZipFile> mZipFiles = new ArrayList<>();

  /**
   * Overlay whose tile cache is cleared when the next reset finishes. It is guarded by mZipFiles,
   * and each attachTileOverlay replaces it.
   */
  private TileOverlay mInvalidateOnResetDone = null;

  /**
   * Called off the UI thread.
   *
   * @return the set of absolute .zip file names that can be used to draw offline map tiles.
   */
  private Set<String> getOfflineTilesZipFileNames(final Context context) {
    // Paths from both sources are merged, and duplicates collapse in the set below.
    final List<File> downloadsAndMapCacheFiles = new ArrayList<>();

    // First treat each map cache entry as a proper map download file.
    final List<MapCacheEntry> mapCacheEntries = EvbeviaUserUtil.getMapCacheEntries(context);
    if (mapCacheEntries != null) {
      Log.d(TAG,
            "getOfflineTilesZipFiles: " + mapCacheEntries.size() + " map cache entries");
      for (final MapCacheEntry entry : mapCacheEntries) {
        if (entry.exists(context))
          downloadsAndMapCacheFiles.add(entry.getFile(context));
      }
    }

    // Finally, treat each user-downloaded tileset as a proper map download file.
    final List<MapCacheEntry> downloadedOfflineTiles = DownloadedOfflineTiles.getDownloadedOfflineTiles(context);
    if (downloadedOfflineTiles != null) {
      Log.d(TAG,
            "getOfflineTilesZipFiles: " + downloadedOfflineTiles.size() + " user-downloaded tilesets");
      for (final MapCacheEntry entry : downloadedOfflineTiles) {
        if (entry.exists(context))
          downloadsAndMapCacheFiles.add(entry.getFile(context));
      }
    }

    // Gather candidate absolute names that exist and have non-zero length.
    final Set<String> names = new TreeSet<>();
    for (final File file : downloadsAndMapCacheFiles) {
      // Missing or zero-length files are never handed to the ZipFile constructor.
      if (file.exists() && file.length() > 0)
        names.add(file.getAbsolutePath());
    }
    Log.d(TAG,
          "getOfflineTilesZipFiles: " + names.size() + " non-empty tilesets");

    return Collections.unmodifiableSet(names);
  }

  /**
   * Called off the UI thread.
   *
   * Removes the ZipFiles whose names are not in desiredNames.
   */
  private void evictEntries(final Set<String> desiredNames) {
    // Traversing backwards is good form when an ArrayList removal is involved.
    synchronized (mZipFiles) {
      for (int i = mZipFiles.size() - 1; i >= 0; --i) {
        final ZipFile zipFile = mZipFiles.get(i);
        // Normalised to an absolute path so it compares equal to the desired names.
        final String name = new File(zipFile.getName()).getAbsolutePath();
        if (!desiredNames.contains(name)) {
          // TODO change log level to verbose or debug
          Log.d(TAG,
                "evictMissingEntries: removing '" + name + "'");
          mZipFiles.remove(i);
          try {
            zipFile.close();
          } catch (IOException e) {
            Log.w(TAG,
                  "evictMissingEntries: '" + name + "' " + e.toString());
          }
        }
      }
    }
  }

  /**
   * Called off the UI thread.
   */
  private void addEntries(final Set<String> desiredNames) {
    // Compare ZipFile names in absolute form so ZipFiles can be determined to
    // point to the same file if they have the same name.
    final Set<String> existingNames = new TreeSet<>();
    // Names are copied under the lock, but zips are opened outside it, so tile lookups are not
    // blocked while a large archive opens.
    synchronized (mZipFiles) {
      // Gather a set of String names, so they can be fast queried by contains() below.
      for (final ZipFile zip : mZipFiles)
        existingNames.add(new File(zip.getName()).getAbsolutePath());
    }

    for (final String desiredName : desiredNames) {
      if (existingNames.contains(desiredName))
        // TODO use verbose log level
        continue;

      // There's no ZipFile that loaded desiredName. Create it and use it.
      try {
        // This can cause out of memory conditions.
        Log.d(TAG,
              "addEntries: adding '" + desiredName + "'");
        // Opening reads the archive's directory. A failure skips only this file, and the others
        // still load.
        final ZipFile zipFile = new ZipFile(desiredName);
        synchronized (mZipFiles) {
          mZipFiles.add(zipFile);
        }
      } catch (IOException e) {
        Log.w(TAG,
              "addEntries: '" + desiredName + "' " + e.toString());
      } catch (OutOfMemoryError e) {
        // Out-of-memory is caught per file so one oversized archive doesn't stop the rest.
        Log.w(TAG,
              "addEntries: '" + desiredName + "' " + e.toString());
      }
    }
  }

  /**
   * Rescans the offline tile sets on a background thread, then clears the
   * tile cache of the last attached overlay.
   */
  public void reset(final Context context) {
    Log.d(TAG,
          "reset");
    System.gc();

    // execute() runs tasks one at a time, so two resets never overlap. doInBackground runs off the
    // UI thread and onPostExecute runs on it.
    new AsyncTask<Void, Void, Void>() {

      /**
       * Called on a background thread.
       */
      @Override
      protected Void doInBackground(Void... params) {
        final long startTimeMsecs = SystemClock.uptimeMillis();

        Log.d(TAG,
              "reset: before " + mZipFiles.size() + " tile sets");
        final Set<String> desiredNames = getOfflineTilesZipFileNames(context);
        // Evicting before adding means the name snapshot in addEntries already excludes dropped
        // files.
        evictEntries(desiredNames);
        addEntries(desiredNames);
        Log.d(TAG,
              "reset: after " + mZipFiles.size() + " tile sets");

        final long endTimeMsecs = SystemClock.uptimeMillis();
        final long durationMsecs = endTimeMsecs - startTimeMsecs;
        Log.d(TAG,
              "reset finished after " + durationMsecs + " msecs");

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Clearing the cache makes the map re-request tiles against the new zip set. Forgetting
        // the overlay means later resets leave it alone unless it is attached again.
        synchronized (mZipFiles) {
          if (mInvalidateOnResetDone != null) {
            Log.d(TAG,
                  "reset: clearing tile cache");
            mInvalidateOnResetDone.clearTileCache();
            mInvalidateOnResetDone = null;
          }
        }
      }
    }.execute();
  }

  /**
   * Show a TileOverlay that retrieves offline maps.
   */
  public TileOverlay attachTileOverlay(String mapTypeLabel, GoogleMap map) {
    Log.d(TAG,
          "attachTileOverlay: label='" + mapTypeLabel + "'");

    // Example: the label "Terrain" gives the prefix "terrain/". A null label looks tiles up at the
    // zip root.
    final String prefix = mapTypeLabel != null ?
        (mapTypeLabel.toLowerCase() + "/") :
        "";

    // Tiles found in several zip files are layered in list order.
    final TileProvider mbTilesOverlayProvider = new TileProvider() {
      private static final int TILE_WIDTH = 256;
      private static final int TILE_HEIGHT = 256;
      // These buffers and the merge bitmap are shared by every tile request. Each request uses
      // them only while holding the mZipFiles lock, which keeps calls from interleaving.
      private final byte[] mBuffer = new byte[4096];
      // The initial capacity is 256*256*4 = 262144 bytes, one uncompressed ARGB tile. It grows if
      // a tile is larger.
      private final ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream(TILE_WIDTH * TILE_HEIGHT * 4);
      private final Bitmap mMergeBitmap = Bitmap.createBitmap(TILE_WIDTH, TILE_HEIGHT, Bitmap.Config.ARGB_8888);
      private final Canvas mMergeCanvas = new Canvas(mMergeBitmap);
      private final Paint mMergePaint = new Paint();
      private final Rect mMergeSrc = new Rect();
      private final RectF mMergeDst = new RectF(0, 0, TILE_WIDTH, TILE_HEIGHT);

      public Tile getTileByFilename(String filename) {
        byte[] bestOutputArray = null;
        synchronized (mZipFiles) {
          // Zips are visited in list order. Each later match is drawn over the result so far, so
          // later zips win wherever they are opaque.
          for (final ZipFile zipFile : mZipFiles) {
            final ZipEntry zipEntry = zipFile.getEntry(filename);
            if (zipEntry != null) {
              try {
                mByteArrayOutputStream.reset();
                final InputStream inputStream = zipFile.getInputStream(zipEntry);
                while (true) {
                  final int result = inputStream.read(mBuffer);
                  if (result == -1)
                    break;
                  mByteArrayOutputStream.write(mBuffer, 0, result);
                }
                inputStream.close();
                // toByteArray returns a copy, so the result survives the buffer reset for the next
                // entry.
                final byte[] currentBuffer = mByteArrayOutputStream.toByteArray();
                if (bestOutputArray != null) {
                  // Merge the old array into a RGBA bitmap, then merge
                  // the new array, to get a merged RGBA byte array.
                  bestOutputArray = mergeTileImages(bestOutputArray, currentBuffer);
                } else {
                  // This is the first image found.  Just use it.
                  bestOutputArray = currentBuffer;
                }
              } catch (IOException e) {
                Log.w(TAG,
                      "getTile: " + e.toString());
                // A read error in any zip yields a solid red tile and discards whatever was merged
                // so far.
                return getColoredTile(Color.RED, null);
              }
            }
          }
        }
        if (bestOutputArray != null) {
          // A file was found. Return its contents as bytes.
          return new Tile(TILE_WIDTH, TILE_HEIGHT, bestOutputArray);
        }
        return null;
      }

      @Override
      public Tile getTile(int x, int y, int z) {
        // Entries are named prefix + z/x/y.png, for example "terrain/12/654/1583.png".
        return getTileByFilename(prefix + z + "/" + x + "/" + y + ".png");
      }

      public Tile getColoredTile(final int color,
                                 final List<RectF> normalizedRectFs) {
      	// Clears to transparent first. Rectangle edges are fractions of the tile, so a left edge
      	// of 0.5 is x = 128.
      	mMergeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (normalizedRectFs == null) {
        	mMergeCanvas.drawColor(color);
        } else {
        	mMergePaint.setColor(color);
        	mMergePaint.setStyle(Paint.Style.FILL);
        	for (final RectF rect : normalizedRectFs) {
        		mMergeCanvas.drawRect(rect.left * TILE_WIDTH,
        				              rect.top * TILE_HEIGHT,
        				              rect.right * TILE_WIDTH,
        				              rect.bottom * TILE_HEIGHT,
        				              mMergePaint);
        	}
        }
        mByteArrayOutputStream.reset();
        // The quality argument is ignored for PNG, which is lossless.
        mMergeBitmap.compress(Bitmap.CompressFormat.PNG,
        		              0,
        		              mByteArrayOutputStream);
    	final byte[] bytes = mByteArrayOutputStream.toByteArray();
    	return new Tile(TILE_WIDTH, TILE_HEIGHT, bytes);
      }

      /**
       * Draws the background and then the foreground image onto the merge
       * bitmap and returns the result encoded as PNG.
       */
      private byte[] mergeTileImages(final byte[] backgroundImage,
                                     final byte[] foregroundImage) {
        // Both images are scaled to fill the full 256x256 tile, whatever their source size. The
        // foreground's transparent parts let the background show through.
        mMergeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Render both images into a new output image.
        final Bitmap backgroundBitmap = BitmapFactory.decodeByteArray(backgroundImage,
                                                                      0,
                                                                      backgroundImage.length);
        mMergeSrc.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        mMergeCanvas.drawBitmap(backgroundBitmap,
                                mMergeSrc,
                                mMergeDst,
                                mMergePaint);
        // Pixels are already on the merge bitmap, so the decoded bitmap can be freed now.
        backgroundBitmap.recycle();
        final Bitmap foregroundBitmap = BitmapFactory.decodeByteArray(foregroundImage,
                                                                      0,
                                                                      foregroundImage.length);
        mMergeSrc.set(0, 0, foregroundBitmap.getWidth(), foregroundBitmap.getHeight());
        mMergeCanvas.drawBitmap(foregroundBitmap,
                                mMergeSrc,
                                mMergeDst,
                                mMergePaint);
        foregroundBitmap.recycle();

        // Extract and return the output image as a byte array.
        mByteArrayOutputStream.reset();
        mMergeBitmap.compress(Bitmap.CompressFormat.PNG,
                              0,
                              mByteArrayOutputStream);
        return mByteArrayOutputStream.toByteArray();
        }
    };

    // Remember the overlay so its tile cache is cleared when the next reset finishes.
    TileOverlay result = map.addTileOverlay(new TileOverlayOptions().tileProvider(mbTilesOverlayProvider).zIndex(1));
    synchronized (mZipFiles) {
      // Only the most recently attached overlay has its cache cleared by reset.
      mInvalidateOnResetDone = result;
    }
    return result;
  }
}
