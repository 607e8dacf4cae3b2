/*
 * Rebuilds the saved organization list from the server in two stages. The main step asks
 * EvbeviaApiUtil for the user's organization ids and queues one sub-task per id. Each sub-task
 * fetches one Organization and adds it to a list shared by all sub-tasks. doFinish then saves that
 * list and makes sure the current organization id points at one of its entries, falling back to
 * the first entry or null.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;

import com.elravik.util.LogT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.Organization;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.EvbeviaApiUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONException;

/**
 * Gets organizations, based on list of organization IDs.
 * <p>
 * This subclass uses sub-tasks and enableSubTasks().
 */
public class GetOrganizations extends AbstractRefreshTask<String> {
	private static final String TAG = GetOrganizations.class.getSimpleName();

	/**
	 * Holds only the organizations whose fetch succeeded; doFinish reads and saves it.
	 */
	private final List<Organization> mOrganizations = new ArrayList<Organization>();

	public GetOrganizations(Context context) {
		super(context);
	}

	@Override
	protected int flags() {
		return FLAGS.NEEDS_NETWORK|FLAGS.NEEDS_SIGN_IN;
	}

	@Override
	public String message() {
		Context context = getContext();
		return context.getString(R.string.refresh_get_organizations);
	}

	@Override
	protected boolean doTaskInBackground() {
		Context context = getContext();

		/** Queue up a get task for each organization. */
		String apiToken = EvbeviaUserUtil.getApiToken(context);
		List<String> organizationIds;
		try {
			organizationIds = EvbeviaApiUtil.getOrganizationIds(context, apiToken);
		} catch (IOException | InterruptedException | JSONException e) {
			setErrorMessage("getOrganizationIds", e);
			return false;
		}

		// A null id list is a failure. An empty one succeeds with no sub-tasks and leaves the
		// collected list empty.
		if( organizationIds==null ) {
			setErrorMessage("getOrganizationIds failed", null);
			return false;
		}
		if( !organizationIds.isEmpty() ) {
			enableSubTasks(organizationIds.size(), true);
			queueSubTasks(organizationIds);
		}

		return true;
	}

	@Override
	protected boolean doSubTaskInBackground(String organizationId) {
		Context context = getContext();

		String apiToken = EvbeviaUserUtil.getApiToken(context);
		Organization organization;
		try {
			organization = EvbeviaApiUtil.getOrganization(context, apiToken, organizationId);
		} catch (IOException | InterruptedException | JSONException e) {
			setErrorMessage("getOrganization", e);
			return false;
		}

		if( organization==null ) {
			setErrorMessage("no organization '" + organizationId + "'", null);
			return false;
		}
		// Locked because several sub-tasks add to this one ArrayList, which is not thread-safe by
		// itself.
		synchronized(mOrganizations) {
			mOrganizations.add(organization);
		}
		return true;
	}

	@Override
	protected boolean doFinish() {
		Context context = getContext();

		LogT.d(TAG, "setting " + mOrganizations.size() + " organizations");
		// The list is saved first, then the current organization id is checked against it.
		EvbeviaUserUtil.setOrganizationList(context, mOrganizations);

		/** Make sure there is a valid current organization. */
		boolean have = false;
		String organizationId = EvbeviaUserUtil.getOrganizationId(context);
		if( organizationId!=null ) {
			for( Organization organization : mOrganizations ) {
				if( organizationId.equals(organization.getId()) ) {
					have = true;
					break;
				}
			}
		}
		if( !have ) {
			// The current id is replaced only when it is null or missing from the new list.
			// Example: a saved id "o2" with fetched organizations [o1, o3] becomes "o1"; with no
			// organizations it becomes null.
			organizationId = (mOrganizations.isEmpty() ? null : mOrganizations.get(0).getId());
			LogT.d(TAG, "setting organization to '" + organizationId + "'");
			EvbeviaUserUtil.setOrganizationId(context, organizationId);
		}

		return true;
	}
}
