/*
 * Downloads one form file for each form id named by the saved projects, plus one fixed id. The
 * main step gathers the ids from EvbeviaUserUtil's project list into a sorted, duplicate-free set
 * and queues them as sub-tasks. Each sub-task builds the form URL from a configured pattern and
 * has HttpUtil2 write the response to the file FormHelper gives for that id. A download error sets
 * the error message and returns false from that sub-task.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.Project;
import org.evbevia.observerpro.modules.FormHelper;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.HttpUtil2;

/**
 * Gets observation forms, based on list of projects.
 * <p>
 * This subclass uses sub-tasks and enableSubTasks().
 */
public class GetObservationForms extends AbstractRefreshTask<String> {
	private static final String TAG = GetObservationForms.class.getSimpleName();

	public GetObservationForms(Context context) {
		super(context);
	}

	@Override
	protected int flags() {
		return FLAGS.NEEDS_NETWORK;
	}

	@Override
	public String message() {
		Context context = getContext();
		return context.getString(R.string.refresh_observation_forms);
	}

	@Override
	protected boolean doTaskInBackground() {
		Context context = getContext();

		/** Collect form IDs from projectList and queue them up. */
		Set<String> formIds = new TreeSet<>();
		formIds.add("projectObservation"); // awkward
		// A null project list, or a project whose form list is null, is skipped. Example: forms
		// [a, b] and [b, c] give {a, b, c, projectObservation}, so four sub-tasks are queued in
		// that sorted order.
		List<Project> projectList = EvbeviaUserUtil.getProjectList(context);
		if( projectList!=null ) {
			for( Project project : projectList ) {
				List<String> projectFormIds = project.getFormIds();
				if( projectFormIds!=null ) {
					formIds.addAll(projectFormIds);
				}
			}
		}
		// The fixed id added above means the set holds at least one id, so the sub-task count
		// passed here equals the number of queued ids.
		if( !formIds.isEmpty() ) {
			enableSubTasks(formIds.size(), true);
			queueSubTasks(formIds);
		}

		return true;
	}

	@Override
	protected boolean doSubTaskInBackground(String formId) {
		Context context = getContext();

		// String.format puts the form id into the configured URL pattern before parsing it as a
		// Uri.
		Uri uri = Uri.parse(String.format(context.getString(R.string.config_url_form), formId));
		HttpUtil2 httpUtil2 = new HttpUtil2(context);
		try {
			httpUtil2.requestFile(uri, HttpUtil2.FLAGS.MODIFY_TIME, FormHelper.getFormFile(context, formId));
			return true;
		} catch (IOException | InterruptedException e) {
			setErrorMessage("Fetch", e);
			return false;
		}
	}
}
