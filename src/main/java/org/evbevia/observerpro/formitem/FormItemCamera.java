/*
 * Lets a form item hold one JPEG picture, from the camera or the image gallery, whose file path is
 * the item's value. The constructor registers this item with the activity's camera and gallery
 * helpers under newly allocated request codes, and the results come back through onImageCapture or
 * onImageGallery. onImageGallery hands its bitmap to onImageCapture, so both sources save the
 * picture the same way. A new picture is written to the value path plus ".tmp", and setValue,
 * getDisplayValue, onCommit and onCancel all check that temp file first: commit renames it over
 * the final file and cancel deletes it. The preferred source is kept in shared preferences and
 * changed through the item's popup menu.
 */
package org.evbevia.observerpro.formitem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.modules.CameraHelper;
import org.evbevia.observerpro.modules.ImageGalleryHelper;
import org.evbevia.observerpro.util.FileUtil;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Camera form item. Uses {@link CameraHelper} and {@link ImageGalleryHelper} to obtain
 * a picture from the camera and/or the image gallery.
 */
public class FormItemCamera extends FormItem
        implements CameraHelper.ImageCaptureListener, ImageGalleryHelper.ImageGalleryListener {

    /**
     * TAG is also the shared-preferences file name, the storage subdirectory name passed to
     * FileUtil.getStorageDir and the prefix of generated image file names.
     */
    private static final String TAG = FormItemCamera.class.getSimpleName();

    /**
     * Preference key under which one of the SOURCE constants is stored.
     */
    private static final String KEY_SOURCE = "source";

    /**
     * Default for the maxDimension attribute, handed to both helpers in parse.
     */
    private static final int DEFAULT_MAX_DIMENSION = 1200;
    /**
     * JPEG quality for Bitmap.compress, on its 0 to 100 scale, unless the compressionQuality
     * attribute overrides it.
     */
    private static final int DEFAULT_COMPRESSION_QUALITY = 90;

    private final Context mContext;

    private final CameraHelper mCameraHelper;
    /**
     * Key under which this item is registered with the camera helper; 0 when the context is not a
     * BaseActivity.
     */
    private final int mCameraRequestCode;
    private final ImageGalleryHelper mImageGalleryHelper;
    private final int mImageGalleryRequestCode;

    private final ImageView mImage;
    private final ImageView mImageOverlayIcon;

    /**
     * Stays 0 until parse runs, since parse is the only place that sets it.
     */
    private int mCompressionQuality;
    /**
     * When true, setValue hides the placeholder icon in every case and hides the image view while
     * there is no picture.
     */
    private boolean mHideImageIfEmpty;

    public FormItemCamera(Context pContext) {
        super(pContext, R.layout.form_camera);
        mContext = pContext;

        // obtain the camera and image gallery helpers from our BaseActivity context
        if (pContext instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) pContext;
            mCameraHelper = baseActivity.getCameraHelper();
            mCameraRequestCode = baseActivity.allocRequestCode();
            mCameraHelper.registerListener(mCameraRequestCode, this);
            mImageGalleryHelper = baseActivity.getImageGalleryHelper();
            mImageGalleryRequestCode = baseActivity.allocRequestCode();
            mImageGalleryHelper.registerListener(mImageGalleryRequestCode, this);
        } else {
            // Without a BaseActivity there are no helpers, so parse accepts such an item only with
            // mock="true".
            mCameraHelper = null;
            mImageGalleryHelper = null;
            mCameraRequestCode = mImageGalleryRequestCode = 0;
        }

        // setup the image stuff
        mImage = getView().findViewById(R.id.image);
        mImageOverlayIcon = getView().findViewById(R.id.image_overlay_icon);
        // Checked here because setValue and the replace dialog use both views without null checks.
        if (mImage == null || mImageOverlayIcon == null) throw new IllegalStateException("missing image or overlay icon");

        // when the form item is pressed, take a picture
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An item built without a BaseActivity context throws here when pressed.
                if (mCameraHelper == null) throw new IllegalStateException("missing camera helper");
                final String imageFile = getValue();
                // No value means no picture yet, so capture at once; otherwise the current picture
                // is shown in a confirmation dialog first.
                if (imageFile == null) {
                    takePicture();
                } else {
                    // confirm inadvertent replacement
                    ImageView image = new ImageView(mContext);
                    // The preview shares the drawable already shown in the form, so no file is
                    // decoded again.
                    image.setImageDrawable(mImage.getDrawable());
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.dialog_title_replacePicture)
                            .setView(image)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    takePicture();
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
        });

        // setup the menu button
        final View menu = getView().findViewById(R.id.menu);
        // The menu button only changes the stored source; it never takes a picture itself.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(menu);
            }
        });
    }

    @Override
    public void parse(XmlPullParser xmlPullParser) throws XmlPullParserException {
        // a <Camera/> tag can be 'mocked', meaning it doesn't actively use the camera
        // helper or image gallery helper
        final boolean isMock =
                "true".equalsIgnoreCase(xmlPullParser.getAttributeValue(null, "mock"));

        // Mock items may lack helpers; any other item must have them, so a non-mock item without a
        // BaseActivity context fails here.
        if (mCameraHelper == null && !isMock) throw new IllegalStateException("must either be mock or use a BaseActivity context");

        // maxDimension can override the default
        int maxDimension = DEFAULT_MAX_DIMENSION;
        String attributeValue = xmlPullParser.getAttributeValue(null, "maxDimension");
        // A non-numeric value makes Integer.parseInt throw NumberFormatException out of parse.
        if (attributeValue != null) maxDimension = Integer.parseInt(attributeValue);

        // apply the max dimension to both helpers
        if (mCameraHelper != null) mCameraHelper.setMaxDimension(maxDimension);
        // The null checks let mock items skip the helpers.
        if (mImageGalleryHelper != null) mImageGalleryHelper.setMaxDimension(maxDimension);

        // compressionQuality can override the default JPEG quality
        mCompressionQuality = DEFAULT_COMPRESSION_QUALITY;
        attributeValue = xmlPullParser.getAttributeValue(null, "compressionQuality");
        if (attributeValue != null) mCompressionQuality = Integer.parseInt(attributeValue);

        // an aspectRatio can also be specified, 16:9 default, 1.0 for square
        float aspectRatio = DEFAULT_ASPECT_RATIO;
        attributeValue = xmlPullParser.getAttributeValue(null, "aspectRatio");
        if (attributeValue != null) aspectRatio = Float.parseFloat(attributeValue);

        // apply the aspect ratio to the image view
        enforceAspectRatio(mImage, aspectRatio);

        // flag to hide the image if it's still a placeholder
        mHideImageIfEmpty = "true".equalsIgnoreCase(xmlPullParser.getAttributeValue(null, "hideImageIfEmpty"));

        // continue with base form parser routine
        super.parse(xmlPullParser);
    }

    @Override
    public void setValue(String value) {

        super.setValue(value);

        // load the bitmap
        Bitmap bitmap = null;
        if (value != null) {
            // Both paths are tried in turn, e.g. for value "/x/a.jpg", "/x/a.jpg.tmp" is used if
            // present, else "/x/a.jpg"; if neither exists the item throws.
            File bitmapFile = new File(value + ".tmp"); // prefer the uncommitted *.tmp file
            if (!bitmapFile.exists()) bitmapFile = new File(value);
            if (!bitmapFile.exists()) {
                throw new IllegalArgumentException("value must be an image file, was '" + value + "'");
            }

            // scale the bitmap to our screen width
            final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            // The display width in pixels, e.g. 1080, is the size passed for scaling.
            bitmap = CameraHelper.loadScaledBitmap(bitmapFile, size.x);
        }

        // apply it
        if (bitmap != null) {
            Log.d(TAG, "setValue: bitmap");
            if (bitmap.isRecycled()) throw new RuntimeException("recycled");
            mImage.setImageBitmap(bitmap);
            // The overlay icon is shown only while there is no picture.
            mImageOverlayIcon.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "setValue: no bitmap");
            mImage.setImageResource(R.color.form_image_blank); // blank image
            mImageOverlayIcon.setVisibility(View.VISIBLE); // enable placeholder icon
        }

        // obey hideImageIfEmpty
        if (mHideImageIfEmpty) {
            // With hideImageIfEmpty neither the image nor the placeholder icon is visible until a
            // picture exists.
            mImage.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
            mImageOverlayIcon.setVisibility(View.GONE); // hide image OR placeholder icon
            getView().requestLayout();
        }
    }

    @Override
    public String getDisplayValue() {

        // display the picture dimensions as text
        String dimensions = null;
        // Returns null when there is no value or no file on disk.
        String value = getValue();
        if (value != null) {
            File imageFile = new File(value + ".tmp"); // prefer the uncommitted *.tmp file
            if (!imageFile.exists()) imageFile = new File(value);
            if (!imageFile.exists()) imageFile = null;
            if (imageFile != null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding reads the size without allocating pixels, giving e.g.
                // "1200x675".
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                dimensions = options.outWidth + "x" + options.outHeight;
            }
        }
        return dimensions;
    }

    @Override
    public void onCommit() {
        // The base commit runs before the temp file is promoted.
        super.onCommit();

        // move the .tmp file into the final filename
        final String value = getValue();
        if (value != null) {
            final File finalFile = new File(value);
            final File tempFile = new File(value + ".tmp");
            if (tempFile.exists()) {
                // The old final file is removed first so the rename has no existing target; either
                // failure throws and leaves the temp file on disk.
                if (finalFile.exists()) {
                    if (!finalFile.delete()) {
                        Log.w(TAG, "onCommit: delete failed");
                        throw new RuntimeException("delete failed for " + finalFile.toString());
                    }
                }
                if (!tempFile.renameTo(finalFile)) {
                    Log.w(TAG, "onCommit: rename failed");
                    throw new RuntimeException("rename failed for " + tempFile.toString());
                }
            }
        }
    }

    @Override
    public void onCancel() {
        // Only the uncommitted temp file is removed; the last committed picture stays.
        super.onCancel();

        // discard the uncommitted *.tmp file
        final String value = getValue();
        if (value != null) {
            final File tempFile = new File(value + ".tmp");
            if (tempFile.exists()) {
                if (!tempFile.delete()) {
                    Log.w(TAG, "onCancel: delete failed");
                    throw new RuntimeException("delete failed for " + tempFile.toString());
                }
            }
        }
    }

    private void takePicture() {
        // CAMERA and GALLERY go straight to their helper; CHOOSE asks the user for each picture.
        switch (getSource()) {
            case SOURCE.CAMERA:
                mCameraHelper.takePicture((Activity)mContext, mCameraRequestCode);
                break;
            case SOURCE.CHOOSE:
                new AlertDialog.Builder(mContext)
                        .setMessage(R.string.dialog_message_cameraOrGallery)
                        .setPositiveButton(R.string.button_camera, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mCameraHelper.takePicture((Activity)mContext, mCameraRequestCode);
                            }
                        })
                        .setNegativeButton(R.string.button_gallery, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mImageGalleryHelper.load(mImageGalleryRequestCode);
                            }
                        })
                        .setCancelable(true)
                        .show();
                break;
            case SOURCE.GALLERY:
                mImageGalleryHelper.load(mImageGalleryRequestCode);
                break;
            // Reached only if the stored preference holds a number outside the SOURCE constants.
            default:
                throw new IllegalStateException("source " + getSource());
        }
    }

    @Override
    public void onImageCapture(Bitmap bitmap, ExifInterface exifInterface) {
        Log.d(TAG, "onImageCapture: " + bitmap.getWidth() + "x" + bitmap.getHeight());

        // generate a new file name in the storage directory if there is none yet,
        // the image itself is written to a *.tmp file next to it
        String imageFile = getValue();
        // The first capture creates a new, empty file with a unique name in the storage directory,
        // e.g. "FormItemCamera<random digits>.jpg". Later captures reuse the existing value path.
        if (imageFile == null) {
            try {
                final File dir = FileUtil.getStorageDir(mContext, TAG);
                imageFile = File.createTempFile(TAG, ".jpg", dir).getAbsolutePath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // The picture itself always goes to the ".tmp" sibling, so the committed file is untouched
        // until onCommit.
        final File imageTemp = new File(imageFile + ".tmp");

        // save this bitmap as that file
        try {
            if (!imageTemp.exists()) {
                if (!imageTemp.createNewFile()) {
                    Log.w(TAG, "onImageCapture: createNewFile failed");
                    throw new RuntimeException("createNewFile failed for " + imageTemp.toString());
                }
            }
            // The stream is closed before ExifInterface opens the file, so the EXIF step reads the
            // fully written JPEG.
            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(imageTemp), 4096)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, mCompressionQuality, outputStream);
            }

            // copy selected exif attributes from the original and omit everything else
            if (exifInterface != null) {
                ExifInterface newExifInterface = new ExifInterface(imageTemp.getAbsolutePath());
                final String[] KEEP_ATTRIBUTE = {
                        ExifInterface.TAG_DATETIME,
                        ExifInterface.TAG_GPS_LATITUDE,
                        ExifInterface.TAG_GPS_LONGITUDE,
                        ExifInterface.TAG_GPS_ALTITUDE,
                        ExifInterface.TAG_ORIENTATION };
                for (int i = 0; i < KEEP_ATTRIBUTE.length; i++) {
                    final String tag = KEEP_ATTRIBUTE[i];
                    final String value = exifInterface.getAttribute(tag);
                    if (value != null) {
                        Log.d(TAG, "onImageCapture: exif '" + tag + "'='" + value + "'");
                        newExifInterface.setAttribute(tag, value);
                    }
                }
                // Rewrites the temp file with the copied tags.
                newExifInterface.saveAttributes();
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
            // If even this delete fails, a RuntimeException is thrown instead of the toast.
            if (imageTemp.exists()) {
                if (!imageTemp.delete()) {
                    Log.w(TAG, "onImageCapture: delete failed");
                    throw new RuntimeException("delete failed for " + imageTemp.toString());
                }
            }
            // the picture is lost: tell the user and keep the value as it was
            onImageCaptureError(e.toString());
            return;
        }

        // the value is the final path, setValue picks up the *.tmp file until commit
        setValue(imageFile);
    }

    @Override
    public void onImageCaptureError(String message) {
        // just bail if there's an error
        Log.w(TAG, "onImageCapture: error '" + message + "', aborting");
        // Only reports; the value and any existing picture are left as they were.
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onImageGallery(Bitmap bitmap, ExifInterface exifInterface, Location geoTag) {
        Log.d(TAG, "onImageGallery: geotag " + (geoTag != null ? geoTag.toString() : "null"));

        // discard any previous image
        final String oldValue = getValue();
        // Both files of the old picture are deleted and the value cleared, so onImageCapture below
        // generates a new file name instead of reusing the old one.
        if (oldValue != null) {
            File file = new File(oldValue);
            File fileTemp = new File(oldValue + ".tmp");
            if (file.exists()) file.delete();
            if (fileTemp.exists()) fileTemp.delete();
            setValue(null);
        }

        // merge back into onImageCapture
        Log.d(TAG, "onImageGallery: routing to onImageCapture to save picture");
        // Runs synchronously, so the picture is saved or has failed before the geotag is passed
        // on.
        onImageCapture(bitmap, exifInterface);

        // pass the geotag on to the location listeners
        if (geoTag != null) {
            Log.d(TAG, "onImageGallery: injecting geotag to location listeners");
            ((BaseActivity)mContext).injectGeoTagLocation(geoTag);
        }
    }

    @Override
    public void onImageGalleryCanceled() {
        // Canceling leaves the value and picture unchanged.
        Log.d(TAG, "onImageGalleryCanceled");
    }

    @Override
    public void onImageGalleryError(String message) {
        // just bail if there's an error
        Log.w(TAG, "onImageGalleryError: error '" + message + "', aborting");
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    private int getSource() {
        // Falls back to CHOOSE when nothing is stored. All camera items share this one preferences
        // file, so a source picked on one item applies to every camera item.
        return mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).getInt(KEY_SOURCE, SOURCE.CHOOSE);
    }

    private void setSource(int source) {
        // The new source is visible to getSource immediately, even though apply writes to disk in
        // the background.
        mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putInt(KEY_SOURCE, source).apply();
    }

    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(mContext, v);
        final Menu menu = popupMenu.getMenu();
        // Creation must come before preparation, because onPreparePopupMenu looks up the inflated
        // items.
        onCreatePopupMenu(menu, popupMenu.getMenuInflater());
        onPreparePopupMenu(menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onPopupMenuItemSelected(item);
            }
        });
        popupMenu.show();
    }

    private void onCreatePopupMenu(Menu menu, MenuInflater menuInflater) {
        Log.d(TAG, "onCreatePopupMenu");
        menuInflater.inflate(R.menu.menu_form_camera_more, menu);
    }

    private void onPreparePopupMenu(final Menu menu) {
        Log.d(TAG, "onPreparePopupMenu");
        // Exactly one of the three items is checked when the stored source is a valid SOURCE
        // value.
        final int source = getSource();
        menu.findItem(R.id.menu_camera).setChecked(source == SOURCE.CAMERA);
        menu.findItem(R.id.menu_gallery).setChecked(source == SOURCE.GALLERY);
        menu.findItem(R.id.menu_choose).setChecked(source == SOURCE.CHOOSE);
    }

    private boolean onPopupMenuItemSelected(MenuItem item) {
        Log.d(TAG, "onPopupMenuItemSelected: '" + item.getTitle() + "'");
        // A selection takes effect on the next takePicture call.
        switch (item.getItemId()) {
            case R.id.menu_camera:
                setSource(SOURCE.CAMERA);
                return true;
            case R.id.menu_gallery:
                setSource(SOURCE.GALLERY);
                return true;
            case R.id.menu_choose:
                setSource(SOURCE.CHOOSE);
                return true;
            default:
                // Any item outside the inflated menu is rejected.
                throw new IllegalArgumentException();
        }
    }

    /**
     * These numbers are persisted in preferences, so changing them changes the meaning of already
     * stored choices.
     */
    private static final class SOURCE {
        private static final int CAMERA = 1;
        private static final int GALLERY = 2;
        private static final int CHOOSE = 3;
    }
}
