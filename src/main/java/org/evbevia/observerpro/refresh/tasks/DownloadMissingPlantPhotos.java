/*
 * Finds the plant photos referenced by the plant data that are not stored locally yet and
 * downloads each one as a separate subtask. The main step walks all photo ids, keeps those with an
 * id and no local file in a sorted set, then enables one subtask per photo and queues them. Each
 * subtask then fetches one photo's URL into that photo's file, reusing a single HTTP helper.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.data.PlantPhotos;
import org.evbevia.observerpro.modules.PlantHelper;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.HttpUtil2;

public class DownloadMissingPlantPhotos extends AbstractRefreshTask<PlantPhotos.PlantPhoto> {
    private static final String TAG = DownloadMissingPlantPhotos.class.getSimpleName();

    /**
     * Created by the first subtask that reaches a download and reused by every later subtask.
     */
    private HttpUtil2 mHttpLib = null;

    public DownloadMissingPlantPhotos(Context context) {
        super(context);
    }

    @Override public int flags() {
        return FLAGS.NEEDS_WIFI;
    }

    @Override public String message() {
        return getContext().getString(R.string.refresh_download_missing_plant_photos);
    }

    @Override protected boolean doTaskInBackground() {
        Context context = getContext();

        // A TreeSet drops photos that compare equal and orders the rest by PlantPhoto's own
        // comparison.
        Set<PlantPhotos.PlantPhoto> photos = new TreeSet<>();
        PlantPhotos plantPhotos = new PlantPhotos(context);

        {
            try {
                // Gather the photos that are not stored locally yet
                Iterator<String> photoIds = PlantHelper.getAllPhotoIds(context);
                while (photoIds.hasNext()) {
                    // Cancellation is checked before each id, so a long scan can stop early.
                    if (isCancelled()) {
                        return false;
                    }

                    PlantPhotos.PlantPhoto plantPhoto = plantPhotos.get(photoIds.next());

                    // Skip entries without a photo id and photos already present
                    if (plantPhoto.photoId() == null || plantPhoto.has()) {
                        continue;
                    }

                    photos.add(plantPhoto);
                }
            } catch (IOException e) {
                setErrorMessage("getAllPhotoIds", e);
                return false;
            }
        }

        // Request photos
        if (!photos.isEmpty()) {
            int max = photos.size();
            // The subtask count equals the number of missing photos; for example, 12 missing
            // photos give 12 subtasks.
            enableSubTasks(max, max > 0);
            queueSubTasks(photos);
        }

        return true;
    }

    @Override protected boolean doSubTaskInBackground(PlantPhotos.PlantPhoto photo) {
        String photoId = photo.photoId();
        Uri uri = photo.url();
        // A photo without a URL or without a target file fails only its own subtask, with an error
        // naming the photo id.
        if (uri == null) {
            setErrorMessage("no url for " + photoId, null);
            return false;
        }

        if (mHttpLib == null) {
            mHttpLib = new HttpUtil2(getContext());
        }

        File file = photo.file();
        if (file == null) {
            setErrorMessage("no file for " + photoId, null);
            return false;
        }

        // Makes sure the target directory exists before the file is written.
        file.getParentFile().mkdirs();
        try {
            return mHttpLib.requestFile(uri, HttpUtil2.FLAGS.NONE, file);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "not found for " + photo.photoId() + " " + uri);
            return true;
        } catch (IOException | InterruptedException e) {
            setErrorMessage("Fetch " + photoId, e);
            return false;
        }
    }
}
