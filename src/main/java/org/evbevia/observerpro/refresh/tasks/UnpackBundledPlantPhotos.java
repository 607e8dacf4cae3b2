/*
 * Unpacks the plant photo zip bundled as an app asset by streaming it into
 * PlantPhotos.unzipStream. The task's result is whatever unzipStream returns, and I/O errors are
 * reported under "Unzip".
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.data.PlantPhotos;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;

/**
 * Refresh task unpack plant photos bundled as asset.
 *
 * Runs only once as initial install.
 */
public class UnpackBundledPlantPhotos extends AbstractRefreshTask<Void> {

    private static final String TAG = UnpackBundledPlantPhotos.class.getSimpleName();

    public UnpackBundledPlantPhotos(final Context context) {
        super(context);
    }

    @Override
    public int flags() {
        // Requests a single run through FLAGS.JUST_ONCE. Within this method nothing checks whether
        // photos were already unpacked.
        return FLAGS.JUST_ONCE;
    }

    @Override
    public String message() {
        return getContext().getString(R.string.refresh_unpack_bundled_plant_photos);
    }

    @Override
    protected boolean doTaskInBackground() {
        final Context context = getContext();

        try {
            final AssetManager assets = context.getAssets();
            // The asset name comes from PlantPhotos.BUNDLED_PHOTOS_ZIP_ASSET, so the name the
            // unpacker expects and the name opened here stay in one place.
            final InputStream is = assets.open(PlantPhotos.BUNDLED_PHOTOS_ZIP_ASSET);
            if (is == null) {
                throw new RuntimeException("missing bundled zip asset");
            }

            final PlantPhotos plantPhotos = new PlantPhotos(context);
            // The -1 and null arguments are passed as they stand. The success or failure of the
            // unzip becomes the task's outcome directly.
            return plantPhotos.unzipStream(is, -1, null);
        } catch (final IOException e) {
            setErrorMessage("Unzip", e);
            return false;
        }
    }
}
