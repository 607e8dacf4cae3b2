/*
 * Captures a photo through the system camera app and hands the listener a bitmap scaled to a
 * maximum dimension, together with the photo's Exif data. takePicture prepares one fixed capture
 * file, exposes it to the camera app through a FileProvider URI and starts the activity. The
 * hosting activity forwards its result to onActivityResult, which reads Exif on the calling thread
 * and then decodes and scales the file in an AsyncTask while an optional busy dialog shows. After
 * decoding, the full-size file is moved into the public Pictures directory and announced to the
 * media scanner. Listeners are kept per request code, and a new takePicture cancels any resize
 * task still running.
 */
package org.evbevia.observerpro.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.TreeMap;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.interfaces.IOnActivityResultListener;
import org.evbevia.observerpro.util.FileUtil;

@SuppressWarnings("WeakerAccess")
public class CameraHelper implements IOnActivityResultListener {

    private static final String  TAG = CameraHelper.class.getSimpleName();
    /**
     * When true, releaseFullSizeImage first tries to move the capture into the gallery, and it
     * keeps the file if that move fails.
     */
    private static final boolean SAVE_TO_GALLERY = true;

    public static final class ERROR_MESSAGES {
        public static final String NO_IMAGE_CAPTURE_ACTIVITY = "no image capture activity";
        public static final String EXTERNAL_STORAGE_NOT_WRITABLE = "external storage not writable";
        public static final String MKDIR_FAILED              = "mkdirs failed";
        public static final String CREATE_FAILED             = "create failed";
        public static final String NO_EXTERNAL_STORAGE       = "no external storage";
        public static final String IO_EXCEPTION              = "IOException";
        public static final String LOAD_IMAGE_FAILED         = "load image failed";
        public static final String MISSING_IMAGE             = "missing image file";
    }

    /**
     * Minimal host activity that owns a CameraHelper for its lifetime and forwards every activity
     * result to it. Any real host has to repeat this wiring.
     */
    public static class CameraHelperTestActivity extends AppCompatActivity {
        private CameraHelper mCameraHelper = null;
        public CameraHelper getCameraHelper() {
            return mCameraHelper;
        }
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mCameraHelper = new CameraHelper(this);
        }
        @Override
        protected void onDestroy() {
            super.onDestroy();
            mCameraHelper = null;
        }
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            mCameraHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface ImageCaptureListener {
        void onImageCapture(Bitmap bitmap, ExifInterface exif);
        void onImageCaptureError(String message);
    }

    /**
     * The default of Integer.MAX_VALUE makes loadScaledBitmap clamp to the image's own longest
     * side, so images come back at full resolution until setMaxDimension is called.
     */
    private       int              mMaxDimension     = Integer.MAX_VALUE;
    private final Context          mContext;
    /**
     * Kept so that a new takePicture can cancel a resize still running from the previous capture.
     */
    private AsyncTask<Void, Void, Bitmap> mResizeImageTask  = null;
    private final Map<Integer, ImageCaptureListener> mListeners      = new TreeMap<>();

    public CameraHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns the smallest power of two that is at least value, and 1 for any value of 1 or less.
     * For example, 3 gives 4 and 4 stays 4. loadScaledBitmap uses it to round its sample size up.
     */
    public static int ceilPow2(int value) {
        int power = 1;
        while (power < value) {
            power *= 2;
        }
        return power;
    }

    /**
     * Reads in a bitmap asset using a given set of bounds.
     */
    public static Bitmap loadScaledBitmap(File sourceFile, int maxDimension) {
        long time = SystemClock.uptimeMillis();

        // first figure out the image dimensions from the encoded stream
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads width and height without allocating pixels. An outWidth or
        // outHeight of -1 means the file could not be decoded, for example when the camera app
        // left the truncated capture file empty.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
        Log.d(TAG, "loadScaledBitmap: original image " + options.outWidth + "x" + options.outHeight);
        if (options.outWidth == -1 || options.outHeight == -1) {
            Log.w(TAG, "loadScaledBitmap: error decoding size, aborting");
            return null;
        }
        if (options.outWidth == 0 || options.outHeight == 0) {
            Log.w(TAG, "loadScaledBitmap: empty image, aborting");
            return null;
        }

        // calculate the sample size
        int maxImageDimension = Math.max(options.outWidth, options.outHeight);
        // Clamping to the image's longest side keeps the sample size and the scale at 1 when the
        // limit exceeds the image, so smaller images are not enlarged. For example, an 800x600
        // image with limit 1024 is returned at 800x600.
        if (maxDimension > maxImageDimension) {
            maxDimension = maxImageDimension;
        }
        int widthScale  = options.outWidth / maxDimension;
        int heightScale = options.outHeight / maxDimension;
        // Example: a 4000x3000 image with maxDimension 1024 gives a width scale of 3 and a height
        // scale of 2. The sample size is 3, rounded up to 4, so the decoder returns 1000x750, and
        // the scaling step below brings that to 1024x768.
        int sampleSize  = Math.max(1, Math.max(widthScale, heightScale));
        sampleSize = ceilPow2(sampleSize);
        Log.d(TAG, "loadScaledBitmap: sampling image by " + sampleSize + " (orig " + Math.max(widthScale, heightScale) + ")");

        // decode the bitmap using that sample size
        Bitmap bitmap = null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Allows up to ten decode attempts. An OutOfMemoryError doubles inSampleSize and retries,
        // while a null result from the decoder ends the method at once with null.
        for (int i = 0; bitmap == null && i < 10; i++) {
            try {
                bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
                if (bitmap == null) {
                    Log.w(TAG, "loadScaledBitmap: error decoding image, aborting");
                    return null;
                }
                // Chooses the factor that makes the longer side equal maxDimension. When width
                // equals height the height branch runs, which gives the same factor. The (int)
                // casts truncate.
                float scale = (bitmap.getWidth() > bitmap.getHeight())
                            ? ((float) maxDimension / bitmap.getWidth())
                            : ((float) maxDimension / bitmap.getHeight());
                int width = (int) (bitmap.getWidth() * scale);
                int height = (int) (bitmap.getHeight() * scale);
                if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
                    Log.d(TAG, "loadScaledBitmap: scaling image from " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + width + "x" + height);
                    // If this call runs out of memory, bitmap already holds the decoded image. The
                    // loop then ends and returns that image unscaled, at its sampled size.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true /*filter*/);
                }
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "loadScaledBitmap: " + e.toString() + ", increasing sample size");
                options.inSampleSize *= 2;
            }
        }

        // bitmap is null here only when all ten attempts ran out of memory.
        if (bitmap != null) {
            time = SystemClock.uptimeMillis() - time;
            Log.d(TAG, "loadScaledBitmap finished in " + time + " msecs, w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
        }

        return bitmap;
    }

    /**
     * Gets the target image file.
     */
    private File getImageFile() throws IOException {
        // The name is fixed as the class's simple name plus .jpg. takePicture and onActivityResult
        // therefore compute the same path on their own, and every capture reuses one file.
        File path = FileUtil.getStorageDir(mContext, "fileprovider");
        return new File(path, TAG + ".jpg");
    }

    /**
     * Sets the maximum image dimensions returned from image capture.
     * The original camera image is saved into Android's gallery; one the gallery does not take is
     * kept in the capture file until the next capture.
     */
    public void setMaxDimension(int maxDimension) {
        // Zero or negative limits are rejected because loadScaledBitmap divides the image
        // dimensions by this value.
        if (maxDimension <= 0) {
            throw new IllegalArgumentException("setMaxDimension: invalid max dimension '" + maxDimension + "'");
        }
        Log.d(TAG, "setMaxDimension: max image size now " + maxDimension + "x" + maxDimension);
        mMaxDimension = maxDimension;
    }

    /**
     * A listener must be registered before takePicture. Registering the same code a second time
     * throws, so unregisterListener must run first to replace a listener.
     */
    public void registerListener(int requestCode, ImageCaptureListener listener) {
        if (mListeners.containsKey(requestCode)) {
            throw new IllegalStateException("already added");
        }
        mListeners.put(requestCode, listener);
    }

    public void unregisterListener(int requestCode) {
        if (!mListeners.containsKey(requestCode)) {
            throw new IllegalStateException("not added");
        }
        mListeners.remove(requestCode);
    }

    /**
     * Launches the OS Camera App to capture a new image.
     */
    public void takePicture(Activity activity, final int requestCode) {
        if (activity == null) {
            throw new IllegalArgumentException("bad activity");
        }
        if (!mListeners.containsKey(requestCode)) {
            throw new IllegalStateException("missing listener");
        }
        final ImageCaptureListener listener = mListeners.get(requestCode);

        // kill any prior image parsing task
        if (mResizeImageTask != null) {
            // A cancelled AsyncTask ends in onCancelled instead of onPostExecute, so the older
            // capture's listener gets no result.
            mResizeImageTask.cancel(true);
            mResizeImageTask = null;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // make sure camera exists
        if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
            Log.e(TAG, "takePicture: " + ERROR_MESSAGES.NO_IMAGE_CAPTURE_ACTIVITY);
            listener.onImageCaptureError(ERROR_MESSAGES.NO_IMAGE_CAPTURE_ACTIVITY);
            return;
        }

        // make sure the SD card is accessible
        if (activity.getExternalFilesDir(null) == null) {
            Log.e(TAG, "takePicture: " + ERROR_MESSAGES.NO_EXTERNAL_STORAGE);
            listener.onImageCaptureError(ERROR_MESSAGES.NO_EXTERNAL_STORAGE);
            return;
        }
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String message = ERROR_MESSAGES.EXTERNAL_STORAGE_NOT_WRITABLE;
            Log.e(TAG, "takePicture: " + message);
            listener.onImageCaptureError(message);
            return;
        }

        // make sure the destination file exists, it's where the camera app will write the file
        File targetFile;
        try {
            targetFile = getImageFile();
            File targetDir = targetFile.getParentFile();
            if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                Log.e(TAG, "takePicture: " + ERROR_MESSAGES.MKDIR_FAILED);
                listener.onImageCaptureError(ERROR_MESSAGES.MKDIR_FAILED);
                return;
            }
            // A file left from an earlier capture is cut to zero length, so its old image is never
            // decoded again. If the camera app then writes nothing, decoding the empty file fails
            // and the listener gets LOAD_IMAGE_FAILED.
            if (targetFile.exists()) {
                FileOutputStream out = new FileOutputStream(targetFile, true /*append*/);
                FileChannel fileChannel = out.getChannel();
                fileChannel.truncate(0);
                fileChannel.close();
            } else {
                if (!targetFile.createNewFile()) {
                    Log.e(TAG, "takePicture: " + ERROR_MESSAGES.CREATE_FAILED);
                    listener.onImageCaptureError(ERROR_MESSAGES.CREATE_FAILED);
                    return;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "takePicture: " + e.toString(), e);
            listener.onImageCaptureError(ERROR_MESSAGES.IO_EXCEPTION);
            return;
        }

        // setup the camera intent to write it to a packaged content provider
        Uri photoURI = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", targetFile);
        // These flags let the camera app open photoURI for reading and writing so it can store the
        // photo there.
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // launch the camera app, we'll get an onActivityResult when it completes
        Log.d(TAG, "takePicture");
        activity.startActivityForResult(cameraIntent, requestCode);
    }

    /**
     * Runs on the resize task's thread after decoding. If the gallery move fails, the file stays
     * in place. If it succeeds, the rename has already moved the file away, so the delete below
     * only acts when SAVE_TO_GALLERY is false.
     */
    private void releaseFullSizeImage(File sourceFile) {
        if (SAVE_TO_GALLERY && !saveToGallery(sourceFile)) {
            return;
        }
        if (sourceFile.exists()) {
            if (!sourceFile.delete()) {
                Log.e(TAG, "releaseFullSizeImage: delete failed");
            }
        }
    }

    private boolean saveToGallery(File sourceFile) {
        File galleryDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // make the tempfile
        File tempFile;
        try {
            // createTempFile reserves a unique name of the form camera, digits, .jpg in Pictures
            // by creating an empty file, and renameTo then replaces that file with the capture.
            tempFile = File.createTempFile("camera", ".jpg", galleryDir);
        } catch (IOException e) {
            Log.e(TAG, "saveToGallery: " + e.toString(), e);
            return false;
        }

        // rename the file into the gallery directory
        if (!sourceFile.renameTo(tempFile)) {
            Log.e(TAG, "releaseFullSizeImage: rename failed");
            // Removes the empty placeholder so that a failed move does not leave a blank file in
            // Pictures.
            tempFile.delete();
            return false;
        }

        // Asks the media scanner to index the moved file so that it shows up in the gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri    contentUri      = Uri.fromFile(tempFile);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);

        Log.d(TAG, "saveToGallery: renamed image to '" + tempFile.toString() + "'");
        return true;
    }

    /**
     * Handles the activity result after the camera is done.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (!mListeners.containsKey(requestCode)) {
            return false;
        }
        final ImageCaptureListener listener = mListeners.get(requestCode);
        // A cancelled capture is consumed without any listener callback, and the truncated capture
        // file stays where it is.
        if (resultCode == Activity.RESULT_CANCELED) {
            return true;
        }

        // figure out if the image was written to the expected file
        final File imageFile;
        try {
            imageFile = getImageFile();
        } catch (IOException e) {
            Log.e(TAG, "onActivityResult: " + e.toString(), e);
            listener.onImageCaptureError(ERROR_MESSAGES.IO_EXCEPTION);
            return true;
        }
        if (imageFile == null || !imageFile.exists()) {
            listener.onImageCaptureError(ERROR_MESSAGES.MISSING_IMAGE);
            return true;
        }

        // lookup for Exif data
        ExifInterface exifData;
        // Exif is read here, before the background task moves or deletes the file. Below API level
        // N this step is skipped, so listeners must accept a null exif, which an IOException also
        // produces.
        try (FileInputStream in = new FileInputStream(imageFile)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                exifData = new ExifInterface(in);
            } else {
                exifData = null;
            }
        } catch (IOException e) {
            Log.w(TAG, "onActivityResult: " + e.toString(), e);
            exifData = null;
        }
        final ExifInterface exif = exifData;

        // use a busy dialog while parsing the large bitmap
        final AlertDialog busyDialog;
        // The dialog shows only when the show_busy_dialog_during_image_resize resource is true,
        // and the user cannot cancel it. Whichever of onPostExecute or onCancelled runs dismisses
        // it.
        if (mContext.getResources().getBoolean(R.bool.show_busy_dialog_during_image_resize)) {
            View busyView = LayoutInflater.from(mContext).inflate(R.layout.dialog_resizing_image, null, false);
            busyDialog = new AlertDialog.Builder(mContext).setView(busyView).setCancelable(false).show();
        } else {
            busyDialog = null;
        }

        // run the bitmap creation in a non-UI thread
        mResizeImageTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {

                // give the ui a moment to respond to the press
                try {
                    // An interrupt from takePicture's cancel(true) during this pause ends the task
                    // before any file work, so the capture is neither decoded nor moved.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return null;
                }

                Bitmap bitmap = loadScaledBitmap(imageFile, mMaxDimension);
                // Release runs even when decoding returned null, so the full-size file leaves the
                // capture location in every case except a failed gallery move.
                releaseFullSizeImage(imageFile);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (busyDialog != null) {
                    busyDialog.dismiss();
                }
                // A null bitmap stands for every decode failure: an undecodable or empty file, or
                // repeated out-of-memory errors.
                if (bitmap == null) {
                    listener.onImageCaptureError(ERROR_MESSAGES.LOAD_IMAGE_FAILED);
                } else {
                    listener.onImageCapture(bitmap, exif);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (busyDialog != null) {
                    busyDialog.dismiss();
                }
            }
        };
        // AsyncTask requires execute to be called on the main thread. onPostExecute then calls the
        // listener on that thread.
        mResizeImageTask.execute();

        return true;
    }

}
