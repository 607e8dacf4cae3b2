/*
 * Fetches the regions of each saved organization, with one sub-task per organization. The main
 * step only queues the saved organization list. Each sub-task calls EvbeviaApiUtil with the stored
 * API token and the organization id, then saves the returned JSON array under that id. Both
 * network and sign-in are required.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.Organization;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.EvbeviaApiUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gets organization regions.
 * <p>
 * This subclass uses sub-tasks and enableSubTasks().
 */
public class GetOrganizationRegions extends AbstractRefreshTask<Organization> {
	private static final String TAG = GetOrganizationRegions.class.getSimpleName();

	public GetOrganizationRegions(Context context) {
		super(context);
	}

	@Override
	protected int flags() {
		return FLAGS.NEEDS_NETWORK|FLAGS.NEEDS_SIGN_IN;
	}

	@Override
	public String message() {
		Context context = getContext();
		return context.getString(R.string.refresh_get_organization_regions);
	}

	@Override
	protected boolean doTaskInBackground() {
		Context context = getContext();

		/** Queue up a get task for each organization. */
		List<Organization> organizationList = EvbeviaUserUtil.getOrganizationList(context);
		// A null or empty list queues nothing and still succeeds, so regions saved earlier are
		// left as they were.
		if( organizationList!=null && !organizationList.isEmpty() ) {
			enableSubTasks(organizationList.size(), true);
			queueSubTasks(organizationList);
		}

		return true;
	}

	@Override
	protected boolean doSubTaskInBackground(Organization organization) {
		Context context = getContext();

		String apiToken = EvbeviaUserUtil.getApiToken(context);
		String id = organization.getId();
		JSONArray regions;
		try {
			regions = EvbeviaApiUtil.getOrganizationRegions(context, apiToken, id);
		} catch (IOException | InterruptedException | JSONException e) {
			setErrorMessage("getOrganizationRegions", e);
			return false;
		}

		// Saved per organization id, so each sub-task writes only its own entry, using the array
		// exactly as the API call returned it.
		EvbeviaUserUtil.setOrganizationRegions(context, id, regions);
		return true;
	}
}
