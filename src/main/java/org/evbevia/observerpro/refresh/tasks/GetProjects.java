/*
 * Rebuilds the saved project list from the projects named by the saved organizations. The main
 * step merges every organization's project ids into a sorted, duplicate-free set and queues one
 * sub-task per id. Each sub-task fetches one Project with the API token and adds it to a shared
 * list. doFinish saves that list and keeps the current project id valid, falling back to the first
 * project or null.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;

import com.elravik.util.LogT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.Organization;
import org.evbevia.observerpro.model.Project;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.EvbeviaApiUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONException;

/**
 * Gets projects, based on list of projects in organizations.
 * <p>
 * This subclass uses sub-tasks and enableSubTasks().
 */
public class GetProjects extends AbstractRefreshTask<String> {
	private static final String TAG = GetProjects.class.getSimpleName();

	/**
	 * Filled by sub-tasks with one entry per project fetched successfully, then saved by doFinish.
	 */
	private final List<Project> mProjects = new ArrayList<Project>();

	public GetProjects(Context context) {
		super(context);
	}

	@Override
	protected int flags() {
		return FLAGS.NEEDS_NETWORK|FLAGS.NEEDS_SIGN_IN;
	}

	@Override
	public String message() {
		Context context = getContext();
		return context.getString(R.string.refresh_get_projects);
	}

	@Override
	protected boolean doTaskInBackground() {
		Context context = getContext();

		/** Collect project IDs from organizationList and queue them up. */
		List<Organization> organizationList = EvbeviaUserUtil.getOrganizationList(context);
		Set<String> projectIds = new TreeSet<>();
		// A null organization list, or an organization whose project-id list is null, is skipped.
		// Example: organizations listing [p1, p2] and [p2, p3] give {p1, p2, p3}, so p2 is fetched
		// only once.
		if( organizationList!=null ) {
			for( Organization organization : organizationList ) {
				List<String> organizationProjectIds = organization.getProjectIds();
				if( organizationProjectIds!=null ) {
					projectIds.addAll(organizationProjectIds);
				}
			}
		}
		// With no ids, nothing is queued and the step still succeeds.
		if( !projectIds.isEmpty() ) {
			enableSubTasks(projectIds.size(), true);
			queueSubTasks(projectIds);
		}

		return true;
	}

	@Override
	protected boolean doSubTaskInBackground(String projectId) {
		Context context = getContext();

		String apiToken = EvbeviaUserUtil.getApiToken(context);
		Project project;
		try {
			project = EvbeviaApiUtil.getProject(context, apiToken, projectId);
		} catch (IOException | InterruptedException | JSONException e) {
			setErrorMessage("getProject", e);
			return false;
		}

		if( project==null ) {
			setErrorMessage("no project '" + projectId + "'", null);
			return false;
		}
		// Locked because sub-tasks share this one ArrayList.
		synchronized(mProjects) {
			mProjects.add(project);
		}
		return true;
	}

	@Override
	protected boolean doFinish() {
		Context context = getContext();

		LogT.d(TAG, "setting " + mProjects.size() + " projects");
		// The list is saved first, then the current project id is checked against it.
		EvbeviaUserUtil.setProjectList(context, mProjects);

		/** Make sure there is a valid current project. */
		boolean have = false;
		String projectId = EvbeviaUserUtil.getProjectId(context);
		if( projectId!=null ) {
			for( Project project : mProjects ) {
				if( projectId.equals(project.getId()) ) {
					have = true;
					break;
				}
			}
		}
		if( !have ) {
			// Changed only when the current id is null or missing from the new list. Example: a
			// current "p5" with fetched [p1, p3] becomes "p1"; an empty list sets it to null.
			projectId = (mProjects.isEmpty() ? null : mProjects.get(0).getId());
			LogT.d(TAG, "setting project to '" + projectId + "'");
			EvbeviaUserUtil.setProjectId(context, projectId);
		}

		return true;
	}
}
