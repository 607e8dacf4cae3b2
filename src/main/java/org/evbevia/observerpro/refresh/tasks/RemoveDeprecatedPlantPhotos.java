/*
 * Deletes a directory and a zip file inside the PlantHelper storage directory, needing neither
 * network nor sign-in, with the JUST_ONCE flag. The private delete helper walks each path through
 * FileUtil.recurse and deletes each file it yields. A file that will not delete raises an
 * IOException, which fails the task with an error message.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.modules.PlantHelper;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.FileUtil;

/** Remove plants picture JPEGs from older versions. */
public class RemoveDeprecatedPlantPhotos extends AbstractRefreshTask<Void> {
	private static final String TAG = RemoveDeprecatedPlantPhotos.class.getSimpleName();

	public RemoveDeprecatedPlantPhotos(Context context) {
		super(context);
	}

	@Override
	public int flags() {
		return FLAGS.JUST_ONCE;
	}

	@Override
	public String message() {
		Context context = getContext();
		return context.getString(R.string.refresh_remove_deprecated_plant_photos);
	}

	@Override
	protected boolean doTaskInBackground() {
		Context context = getContext();

		try {
			File root = FileUtil.getStorageDir(context, PlantHelper.class.getSimpleName());
			// If deleting this path throws, the zip file below is not attempted.
			delete(new File(root, "px0jpegs"), true);
			delete(new File(root, "px0.zip"), true);
		} catch (IOException e) {
			setErrorMessage("delete", e);
			return false;
		}

		return true;
	}

	private boolean delete(File file, boolean doit) throws IOException {
		Log.d(TAG, "delete '" + file.getAbsolutePath() + "'");
		for( Iterator<File> iter = FileUtil.recurse(file); iter.hasNext(); ) {
			// Cancellation is checked before each file, so a cancelled run stops partway with some
			// files already removed.
			if( isCancelled() ) {
				return false;
			}
			File kid = iter.next();
			// With doit false the walk only visits the files; both callers here pass true.
			if( doit ) {
				if( !kid.delete() ) {
					throw new IOException("delete");
				}
			}
		}
		return true;
	}
}
