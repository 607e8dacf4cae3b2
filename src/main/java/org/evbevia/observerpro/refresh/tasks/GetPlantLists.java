/*
 * Refreshes plant lists in two stages. The main step fetches the index of plant lists, saves it,
 * and queues each entry as a sub-task. Each sub-task fetches the strings of one list by its list
 * id and saves them under that id. Both stages use the stored API token and need network and
 * sign-in.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.PlantListsEntry;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.EvbeviaApiUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONException;

/**
 * Gets plant lists.
 * <p>
 * This subclass uses sub-tasks and enableSubTasks().
 */
public class GetPlantLists extends AbstractRefreshTask<PlantListsEntry> {
	private static final String TAG = GetPlantLists.class.getSimpleName();

	public GetPlantLists(Context context) {
		super(context);
	}

	@Override
	protected int flags() {
		return FLAGS.NEEDS_NETWORK|FLAGS.NEEDS_SIGN_IN;
	}

	@Override
	public String message() {
		Context context = getContext();
		return context.getString(R.string.refresh_get_plant_lists);
	}

	@Override
	protected boolean doTaskInBackground() {
		Context context = getContext();

		/** Queue up a get task for each plant list. */
		String apiToken = EvbeviaUserUtil.getApiToken(context);
		List<PlantListsEntry> plantListsEntries;
		try {
			plantListsEntries = EvbeviaApiUtil.getPlantLists(context, apiToken);
		} catch (IOException | InterruptedException | JSONException e) {
			setErrorMessage("getPlantLists", e);
			return false;
		}
		// The index is saved before any list is fetched, exactly as returned, even when null or
		// empty. Only a non-empty index queues sub-tasks.
		EvbeviaUserUtil.setPlantLists(context, plantListsEntries);
		if( plantListsEntries!=null && !plantListsEntries.isEmpty() ) {
			enableSubTasks(plantListsEntries.size(), true);
			queueSubTasks(plantListsEntries);
		}

		return true;
	}

	@Override
	protected boolean doSubTaskInBackground(PlantListsEntry plantListsEntry) {
		Context context = getContext();

		String apiToken = EvbeviaUserUtil.getApiToken(context);
		String listId = plantListsEntry.getListId();
		List<String> plantList;
		try {
			plantList = EvbeviaApiUtil.getPlantList(context, apiToken, listId);
		} catch (IOException | InterruptedException | JSONException e) {
			setErrorMessage("getPlantList", e);
			return false;
		}
		// Each list is saved separately under its id. A failed sub-task leaves that list's earlier
		// saved contents in place while the others are updated.
		EvbeviaUserUtil.setPlantList(context, listId, plantList);
		return true;
	}
}
