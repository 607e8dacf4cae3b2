/*
 * Copies the bundled plant database asset into the location PlantHelper reports, but only when no
 * file exists there yet. The bytes go first to a ".tmp" sibling, which is then renamed into place,
 * and only after that is PlantHelper.addMissingColumns called on the new copy. I/O failures become
 * the task's error message and a false result.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.modules.PlantHelper;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;

/**
 * Refresh task unpack plant database bundled as asset.
 *
 * Runs only once as initial install.
 */
public class UnpackBundledPlantDatabase extends AbstractRefreshTask<Void> {

    public UnpackBundledPlantDatabase(final Context context) {
        super(context);
    }

    @Override
    public int flags() {
        // Marks the task with FLAGS.JUST_ONCE; how that flag is honoured is up to
        // AbstractRefreshTask.
        return FLAGS.JUST_ONCE;
    }

    @Override
    public String message() {
        return getContext().getString(R.string.refresh_unpack_bundled_plant_database);
    }

    @Override
    protected boolean doTaskInBackground() {
        final Context context = getContext();
        try {
            final File plantsDatabaseFile = PlantHelper.getPlantsDatabaseFile(context);
            // An existing database counts as success, so a database already in use is never
            // overwritten, and the column step below is skipped as well.
            if (plantsDatabaseFile.exists()) {
                return true;
            }

            final AssetManager assets = context.getAssets();
            final InputStream is = assets.open("px0.sqlite");
            if (is == null) {
                throw new RuntimeException("missing bundled zip asset");
            }
            // Writing to a temporary name means the real path only appears after every byte is
            // copied. A copy that breaks off leaves just the ".tmp" file, and the next run deletes
            // it before starting again.
            final File tmpFile = new File(plantsDatabaseFile.getAbsolutePath() + ".tmp");
            if (tmpFile.exists()) {
                if (!tmpFile.delete()) {
                    throw new IOException("delete");
                }
            }
            final OutputStream os = new FileOutputStream(tmpFile);
            final byte[] buffer = new byte[4096];
            int nread;
            // read returns -1 at end of stream. A zero-byte read writes nothing and the loop goes
            // on.
            while ((nread = is.read(buffer)) >= 0) {
                os.write(buffer, 0, nread);
            }
            os.flush();
            os.close();
            is.close();
            if (!tmpFile.renameTo(plantsDatabaseFile)) {
                throw new IOException("rename");
            }

            // Runs only on the freshly renamed copy, after it sits at the final path where
            // PlantHelper looks for it.
            PlantHelper.addMissingColumns(context);

            return true;
        } catch (final IOException e) {
            setErrorMessage(e.toString(), e);
            return false;
        }
    }
}
