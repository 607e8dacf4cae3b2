package org.evbevia.observerpro.modules;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.evbevia.observerpro.interfaces.IOnActivityResultListener;

public class ImageGalleryHelper implements IOnActivityResultListener {
  // Tag for logging.
  private static final String TAG = ImageGalleryHelper.class.getSimpleName();

  public interface ImageGalleryListener {
    /**
     * Handle completion of image gallery selection.
     * @param bitmap  The selected image.  May have been sampled and scaled to fit the requested
     *                maximum dimension.
     * @param exif    The exif data extracted from the image, if any.  Will be null below API 24.
     * @param location  The location from exif location reference, if any.
     */
    void onImageGallery(@NonNull Bitmap bitmap, @Nullable ExifInterface exif,
                        @Nullable Location location);

    /**
     * Handler for when no image gallery application was found, or the image could not be read.
     * @param reason  Text representation of error reason.
     */
    void onImageGalleryError(@NonNull String reason);

    /**
     * Handler for when user canceled the gallery picker.
     */
    void onImageGalleryCanceled();
  }

  private final Activity mActivity;
  private int mMaxDimension = Integer.MAX_VALUE;
  private final Map<Integer, ImageGalleryListener> mListeners = new TreeMap<>();

  /**
   * Constructor for a new helper.
   * @param activity  Parent activity.
   */
  public ImageGalleryHelper(@NonNull final Activity activity) {
    mActivity = activity;
  }

  /**
   * Add a listener.
   * @param requestCode   A unique request code.
   * @param listener      Load listener.
   */
  public void registerListener(final int requestCode,
                               @NonNull final ImageGalleryListener listener) {
    /*
     * Add listener with helper.
     */
    if (mListeners.containsKey(requestCode)) {
      // Only one listener per request code. Results are routed by that code.
      throw new IllegalStateException("already added");
    }

    mListeners.put(requestCode, listener);
  }

  /**
   * Remove a previously registered listener.  No fixup is performed if an operation is in
   * progress.
   * @param requestCode   Previously registered request code.
   */
  public void unregisterListener(final int requestCode) {
    /*
     * Unregister listener from helper.
     */
    if (!mListeners.containsKey(requestCode)) {
      throw new IllegalStateException("not added");
    }

    // Any result still pending for this code is afterwards treated as not ours.
    mListeners.remove(requestCode);
  }

  /**
   * Set max dimension for decoding.
   * @param maxDimension  Max width/height, in px.
   */
  public void setMaxDimension(final int maxDimension) {
    /*
     * Set max output dimension.
     */
    if (maxDimension <= 0) {
      // A positive value is also required because the sample size divides by it.
      throw new IllegalArgumentException("setMaxDimension: invalid max dimension '" +
              maxDimension + "'");
    }
    Log.d(TAG, "setMaxDimension: max image size now " + maxDimension + "x" + maxDimension);
    mMaxDimension = maxDimension;
  }

  /**
   * Start the load process.
   * @param requestCode   Unique request code, should be passed in intent results.
   */
  public void load(final int requestCode) {
    /*
     * Start image gallery intent.
     */
    // Make sure we know who to call on response.
    if (!mListeners.containsKey(requestCode)) {
      throw new IllegalStateException("no listener");
    }
    final ImageGalleryListener listener = mListeners.get(requestCode);

    // Pick any openable image content.
    final Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);

    // No activity?
    PackageManager packageManager = mActivity.getPackageManager();
    // Without a package manager the resolution check is skipped and the activity is started
    // anyway.
    if (packageManager != null) {
      if (intent.resolveActivity(packageManager) == null) {
        // None found, no need to continue
        Log.e(TAG, "load: no activity");
        // Reported synchronously; no activity is started, so no result will arrive.
        listener.onImageGalleryError(ERROR_MESSAGES.NO_ACTIVITY);
        return;
      }
    }

    // The result comes back only if the host activity forwards onActivityResult to this helper
    // with the same request code.
    mActivity.startActivityForResult(intent, requestCode);
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    /*
     * Listen for an image gallery result, and process it.
     */
    if (!mListeners.containsKey(requestCode)) {
      // Not for us.
      return false;
    }

    // Look up listener.
    final ImageGalleryListener listener = mListeners.get(requestCode);

    // Canceled?
    if (resultCode == Activity.RESULT_CANCELED) {
      listener.onImageGalleryCanceled();
      return true;
    }

    // Process the result for the listener that requested it.
    handleResultUri(data.getData(), listener);
    return true;
  }

  /**
   * Once we have an image URI, do the scaling.
   * @param uri       File to load.
   * @param listener  Listener to notify.
   */
  private void handleResultUri(final Uri uri, final ImageGalleryListener listener) {
    /*
     * Try to read the uri data as an input stream, that way we can read exif data (or try to).
     * But, afterwards, we have to do the scaling manually.
     */
    byte[] data;
    // The whole image is buffered in memory because it is read three times: EXIF, bounds, then
    // decode. A content stream can only be read once.
    try (final InputStream inputStream = mActivity.getContentResolver().openInputStream(uri)) {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int count;
      // read() returns -1 at end of stream. A zero count writes nothing and the loop continues.
      while ((count = inputStream.read(buf)) >= 0) {
        baos.write(buf, 0, count);
      }
      data = baos.toByteArray();
    } catch (final IOException e) {
      Log.e(TAG, "handleResultUri: " + e.toString(), e);
      if (listener != null) {
        listener.onImageGalleryError(ERROR_MESSAGES.IO_EXCEPTION);
      }
      return;
    }

    // Sanity-check.
    if (data == null) {
      Log.e(TAG, "handleResultUri: empty data, aborting");
      if (listener != null) {
        listener.onImageGalleryError(ERROR_MESSAGES.EMPTY_IMAGE);
      }
      return;
    }

    // Read exif data if possible (API 24+ only).  This may be null.
    final ByteArrayInputStream bais = new ByteArrayInputStream(data);
    ExifInterface exifInterface = null;
    try {
      // EXIF is read only on API 24+. Below that, both exif and location reach the listener as
      // null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        exifInterface = new ExifInterface(bais);
      }
    } catch (final IOException e) {
      Log.e(TAG, "handleResultUri: " + e.toString(), e);
      if (listener != null) {
        listener.onImageGalleryError(ERROR_MESSAGES.IO_EXCEPTION);
      }
      return;
    }

    // Get location if possible.
    Location location = null;
    if (exifInterface != null) {
      double[] latLong = exifInterface.getLatLong();
      if (latLong != null) {
        location = new Location("geotag");
        // getLatLong() returns latitude first, then longitude.
        location.setLatitude(latLong[0]);
        location.setLongitude(latLong[1]);
      }
    }

    // Shared factors for sampling algorithm.
    final BitmapFactory.Options opts = new BitmapFactory.Options();
    // First pass reads only the size, without allocating pixels.
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    Log.d(TAG, "handleResultUri: original image " + opts.outWidth + "x" + opts.outHeight);
    // BitmapFactory reports -1 for both sides when it cannot read the header.
    if ((opts.outWidth == -1) && (opts.outHeight == -1)) {
      Log.e(TAG, "handleResultUri: error decoding size, aborting");
      if (listener != null) {
        listener.onImageGalleryError(ERROR_MESSAGES.NO_DIMENSIONS);
      }
      return;
    }

    // Constrain to specified max dimension.
    final int maxDimension
        = Math.min(Math.max(opts.outWidth, opts.outHeight), mMaxDimension);

    // Figure out how far down we need to sample.
    int inSampleSize = Math.max(opts.outWidth / maxDimension, opts.outHeight / maxDimension);
    // As per docs, sample down has to be a power of 2.
    inSampleSize = Math.max(1, inSampleSize);
    final int origSampleSize = inSampleSize;
    inSampleSize = CameraHelper.ceilPow2(inSampleSize);
    Log.d(TAG, "handleResultUri: sampling image by " + inSampleSize +
        " (orig " + origSampleSize + ")");

    // Decode the image to a bitmap.  Even though we're sampling down the image, the bitmap can
    // still be too big.  Try up to 10 times, each time doubling the sample size.
    Bitmap bitmap = null;
    int numTries = 0;
    // The same options are reused, now decoding pixels at the chosen sample size.
    opts.inJustDecodeBounds = false;
    opts.inSampleSize = inSampleSize;
    // Only OutOfMemoryError is retried, with the sample size doubled up to 10 times. A null decode
    // returns at once. Since the scale step targets maxDimension each time, the final size stays
    // the same while the decoded intermediate shrinks.
    while ((bitmap == null) && (numTries < 10)) {
      try {
        // This is the actual image decode.
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bitmap == null) {
          Log.w(TAG, "handleResultUri: error decoding image, aborting");
          if (listener != null) {
            listener.onImageGalleryError(ERROR_MESSAGES.NO_IMAGE);
          }
          return;
        }

        // Scale to max dimension.
        final float scale = (float) maxDimension /
            (bitmap.getWidth() > bitmap.getHeight() ?
                bitmap.getWidth() : bitmap.getHeight());
        // The cast truncates, so a side can come out one pixel short of the exact product.
        final int finalWidth = (int) (bitmap.getWidth() * scale);
        final int finalHeight = (int) (bitmap.getHeight() * scale);

        if ((finalWidth != bitmap.getWidth()) ||
            (finalHeight != bitmap.getHeight())) {
          Log.d(TAG, "handleResultUri: scaling image from " +
              bitmap.getWidth() + "x" + bitmap.getHeight() +
              " to " +
              finalWidth + "x" + finalHeight);
          bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
        }
      } catch (OutOfMemoryError oome) {
        Log.w(TAG, "handleResultUri: " + oome.toString() + ", increasing sample size");
        ++numTries;
        opts.inSampleSize *= 2;
      }
    }

    // Sanity check.
    if (bitmap == null) {
      Log.w(TAG, "handleResultUri: no bitmap after too many tries, aborting");
      if (listener != null) {
        listener.onImageGalleryError(ERROR_MESSAGES.NO_IMAGE);
      }
      return;
    }

    if (listener != null) {
      listener.onImageGallery(bitmap, exifInterface, location);
    }
  }

  private static final class ERROR_MESSAGES {
    public static final String NO_ACTIVITY = "no image gallery activity";
    public static final String EMPTY_IMAGE = "empty image";
    public static final String IO_EXCEPTION = "I/O exception";
    public static final String NO_DIMENSIONS = "error reading size";
    public static final String NO_IMAGE = "error reading image";
  }
}
