/*
 * Fetches the observations of every saved project into a ProjectObservations store that the task
 * creates itself. The main step queues the saved project list, one sub-task per project. Each
 * sub-task calls EvbeviaApiUtil with the API token and project id and stores the returned JSON
 * array under that id. doFinish closes the store after the superclass finish step.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.data.ProjectObservations;
import org.evbevia.observerpro.model.Project;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.EvbeviaApiUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gets project observations, based on list of projects.
 * <p>
 * This subclass uses sub-tasks and enableSubTasks().
 */
public class GetProjectObservations extends AbstractRefreshTask<Project> {
	private static final String TAG = GetProjectObservations.class.getSimpleName();

	/**
	 * Created once in the constructor and shared by every sub-task; each write to it happens under
	 * a lock on it.
	 */
	private final ProjectObservations mProjectObservations;

	public GetProjectObservations(Context context) {
		super(context);
		mProjectObservations = new ProjectObservations(context, true);
	}

	@Override
	protected int flags() {
		return FLAGS.NEEDS_NETWORK|FLAGS.NEEDS_SIGN_IN;
	}

	@Override
	public String message() {
		Context context = getContext();
		return context.getString(R.string.refresh_get_project_observations);
	}

	@Override
	protected boolean doTaskInBackground() {
		Context context = getContext();

		/** Queue up a get task for each project. */
		List<Project> projectList = EvbeviaUserUtil.getProjectList(context);
		if( projectList!=null && !projectList.isEmpty() ) {
			enableSubTasks(projectList.size(), true);
			queueSubTasks(projectList);
		}

		return true;
	}

	@Override
	protected boolean doSubTaskInBackground(Project project) {
		Context context = getContext();

		String apiToken = EvbeviaUserUtil.getApiToken(context);
		String id = project.getId();
		JSONArray projectObservations;
		try {
			projectObservations = EvbeviaApiUtil.getProjectObservations(context, apiToken, id);
		} catch (IOException | InterruptedException | JSONException e) {
			setErrorMessage("getProjectObservations", e);
			return false;
		}

		// Locked because all sub-tasks write into this one store.
		synchronized(mProjectObservations) {
			mProjectObservations.set(id, projectObservations);
		}
		return true;
	}

	@Override
	protected boolean doFinish() {
		// The superclass result is passed through unchanged, and close runs whether that result is
		// true or false.
		boolean ok = super.doFinish();
		mProjectObservations.close();
		return ok;
	}
}
