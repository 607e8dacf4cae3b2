/*
 * Starts the app's refresh work by chaining tasks into a RefreshList and starting it. doSetupTasks
 * hands over only the three local tasks (unpacking bundled data and removing deprecated photos)
 * through maybeQueue and passes true to closeWhenFinished. doAllTasks passes the same three
 * through maybeQueue, then hands the sign-in-token task and the download tasks to queue. It passes
 * false to closeWhenFinished and registers finishCallback.
 */
package org.evbevia.observerpro.refresh;

import android.content.Context;

import org.evbevia.observerpro.refresh.tasks.DownloadMissingPlantPhotos;
import org.evbevia.observerpro.refresh.tasks.DownloadPlantDatabase;
import org.evbevia.observerpro.refresh.tasks.DownloadPlantPhotos;
import org.evbevia.observerpro.refresh.tasks.GetApiToken;
import org.evbevia.observerpro.refresh.tasks.GetHelp;
import org.evbevia.observerpro.refresh.tasks.GetMapCacheEntries;
import org.evbevia.observerpro.refresh.tasks.GetObservationForms;
import org.evbevia.observerpro.refresh.tasks.GetOrganizationLogos;
import org.evbevia.observerpro.refresh.tasks.GetOrganizationRegions;
import org.evbevia.observerpro.refresh.tasks.GetOrganizations;
import org.evbevia.observerpro.refresh.tasks.GetPlantLists;
import org.evbevia.observerpro.refresh.tasks.GetProjectObservations;
import org.evbevia.observerpro.refresh.tasks.GetProjects;
import org.evbevia.observerpro.refresh.tasks.RemoveDeprecatedPlantPhotos;
import org.evbevia.observerpro.refresh.tasks.UnpackBundledPlantDatabase;
import org.evbevia.observerpro.refresh.tasks.UnpackBundledPlantPhotos;

public class Refresh {

    private static final String TAG = Refresh.class.getSimpleName();

    public static void doSetupTasks(final Context context) {
        new RefreshList(context)
            .maybeQueue(new UnpackBundledPlantDatabase(context))
            .maybeQueue(new RemoveDeprecatedPlantPhotos(context))
            .maybeQueue(new UnpackBundledPlantPhotos(context))
            .closeWhenFinished(true)
            .start();
    }

	public static void doAllTasks(
		final Context context,
		final String userName,
		final String password,
		final Runnable finishCallback) {
		// Tasks are handed to RefreshList in the order written. The user name and password are
		// passed only to GetApiToken.
		new RefreshList(context)
			.maybeQueue(new UnpackBundledPlantDatabase(context))
			.maybeQueue(new RemoveDeprecatedPlantPhotos(context))
			.maybeQueue(new UnpackBundledPlantPhotos(context))
			.queue(new GetApiToken(context, userName, password))
			.queue(new GetOrganizations(context))
			.queue(new GetOrganizationLogos(context))
			.queue(new GetOrganizationRegions(context))
			.queue(new GetProjects(context))
			.queue(new GetProjectObservations(context))
			.queue(new GetObservationForms(context))
			.queue(new GetPlantLists(context))
			.queue(new GetHelp(context))
			.queue(new GetMapCacheEntries(context))
			.queue(new DownloadPlantDatabase(context))
			.queue(new DownloadPlantPhotos(context))
			.queue(new DownloadMissingPlantPhotos(context))
			.closeWhenFinished(false)
			.callbackWhenFinished(finishCallback)
			.start();
	}
}
