/*
 * Downloads the plant photo archive when the server copy has changed and hands the stream to
 * PlantPhotos to unpack. The unpacker reports a 0 to 1 fraction, which is scaled back to bytes for
 * the progress bar. When unpacking fails or an error is thrown, the stored modify time is cleared
 * so the next run downloads the archive again.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.data.PlantPhotos;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.HttpUtil2;

public class DownloadPlantPhotos extends AbstractRefreshTask<Void> {
    private static final String TAG = DownloadPlantPhotos.class.getSimpleName();

    public DownloadPlantPhotos(Context context) {
        super(context);
    }

    @Override public int flags() {
        return FLAGS.NEEDS_WIFI;
    }

    @Override public String message() {
        return getContext().getString(R.string.refresh_download_plant_photos);
    }

    @Override protected boolean doTaskInBackground() {
        Context context = getContext();
        HttpUtil2 httpLib = new HttpUtil2(context);
        Uri url = Uri.parse(context.getString(R.string.config_url_plantPhotos));

        try {
            // A null stream means the archive has not changed; that counts as success.
            InputStream is = httpLib.request(url, HttpUtil2.FLAGS.MODIFY_TIME | HttpUtil2.FLAGS.WANT_CONTENT_LENGTH);
            if (is == null) {
                setStatusMessage("Not modified");
                return true;
            }

            final long len = httpLib.contentLength();
            final PlantPhotos plantPhotos = new PlantPhotos(context);
            // The long content length is cast to int to serve as the progress maximum.
            setMaxProgress((int) len);

            if (!plantPhotos.unzipStream(is, len, new PlantPhotos.Progress01Listener() {
                @Override public void onProgress01(float fraction) {
                    // Converts the fraction to bytes; for example, 0.25 of a 40000-byte archive
                    // gives progress 10000.
                    int progress = (int) (fraction * len);
                    publishProgress(progress, 0);
                }
            })) {
                Log.w(TAG, "unzip failed");
                // Clearing the modify time keeps a failed unpack from being treated as up to date
                // next time.
                HttpUtil2.invalidateLastModifyTime(context, url);
                return false;
            }

            return true;
        } catch (IOException | InterruptedException e) {
            HttpUtil2.invalidateLastModifyTime(context, url);
            setErrorMessage("Download", e);
            return false;
        }
    }
}
