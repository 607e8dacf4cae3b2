/*
 * Downloads the plant database only when the server copy has changed, streaming it into a
 * temporary file and then renaming that file over the live one. Progress is the number of bytes
 * copied, against the reported content length. If the download fails or is cancelled, the stored
 * modify time for the URL is cleared so the next run downloads it again. After a successful swap
 * it counts the photo ids in the new database for the log.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.modules.PlantHelper;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.HttpUtil2;

public class DownloadPlantDatabase extends AbstractRefreshTask<Void> {
    private static final String TAG = DownloadPlantDatabase.class.getSimpleName();

    public DownloadPlantDatabase(Context context) {
        super(context);
    }

    @Override protected int flags() {
        return FLAGS.NEEDS_WIFI;
    }

    @Override public String message() {
        return getContext().getString(R.string.refresh_download_plant_database);
    }

    @Override protected boolean doTaskInBackground() {
        Context context = getContext();
        HttpUtil2 httpLib = new HttpUtil2(context);
        Uri url = Uri.parse(PlantHelper.getPlantsDatabaseUrl(context));

        try {
            // A null stream means the server copy has not changed since the stored modify time;
            // that counts as success and leaves the local file untouched.
            InputStream is = httpLib.request(url, HttpUtil2.FLAGS.MODIFY_TIME | HttpUtil2.FLAGS.WANT_CONTENT_LENGTH);
            if (is == null) {
                setStatusMessage("Not modified");
                return true;
            }
            setMaxProgress(httpLib.contentLength());

            File plantsDatabaseFile = PlantHelper.getPlantsDatabaseFile(context);
            // The temp file sits next to the database, so a partial download never replaces the
            // live file; a stale one from an earlier run is removed first.
            File tmpFile = new File(plantsDatabaseFile.getAbsolutePath() + ".tmp");
            if (tmpFile.exists() && !tmpFile.delete()) {
                throw new IOException("delete");
            }

            is = new BufferedInputStream(is);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile));

            int bytesRead = 0;
            int totalBytesRead = 0;
            byte[] buffer = new byte[1024];

            while ((bytesRead = is.read(buffer)) >= 0) {
                // Cancellation is checked after each read of up to 1024 bytes. Clearing the modify
                // time makes the next run fetch again, because the live file was not replaced.
                if (isCancelled()) {
                    HttpUtil2.invalidateLastModifyTime(context, url);
                    os.close();
                    is.close();
                    return false;
                }
                os.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                // Progress is cumulative; for example, after three full reads it is 3072.
                publishProgress(totalBytesRead, 0);
            }

            os.flush();
            os.close();
            is.close();

            // The live database is replaced only after the whole body has been written and the
            // streams closed.
            if (!tmpFile.renameTo(plantsDatabaseFile)) {
                throw new IOException("rename");
            }

            {
                int numPhotoIds = 0;
                Iterator<String> photoIds = PlantHelper.getAllPhotoIds(context);
                while (photoIds.hasNext()) {
                    // Ids spelled "NULL" in any case are not counted; the total is only logged.
                    if (!"NULL".equalsIgnoreCase(photoIds.next())) {
                        ++numPhotoIds;
                    }
                }
                Log.d(TAG, "db has " + numPhotoIds + " photo ids");
            }
            return true;
        } catch (IOException | InterruptedException e) {
            // Any failure also clears the modify time, so the next run does not treat the server
            // copy as unchanged.
            HttpUtil2.invalidateLastModifyTime(context, url);
            setErrorMessage("Download", e);
            return false;
        }
    }
}
