/*
 * Fetches the map cache entries with the stored API token and saves them through EvbeviaUserUtil,
 * in one step with no sub-tasks. It needs network and sign-in. An exception or a null result fails
 * the task and leaves the saved entries as they were.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.MapCacheEntry;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.EvbeviaApiUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONException;

public class GetMapCacheEntries extends AbstractRefreshTask<Void> {
	private static final String TAG = GetMapCacheEntries.class.getSimpleName();

	public GetMapCacheEntries(Context context) {
		super(context);
	}

	@Override
	protected int flags() {
		return FLAGS.NEEDS_NETWORK|FLAGS.NEEDS_SIGN_IN;
	}

	@Override
	public String message() {
		Context context = getContext();
		return context.getString(R.string.refresh_get_map_cache_entries);
	}

	@Override
	protected boolean doTaskInBackground() {
		Context context = getContext();

		String apiToken = EvbeviaUserUtil.getApiToken(context);
		List<MapCacheEntry> mapCacheEntries;
		try {
			mapCacheEntries = EvbeviaApiUtil.getMapCacheEntries(context, apiToken);
		} catch (IOException | InterruptedException | JSONException e) {
			setErrorMessage("getMapCacheEntries", e);
			return false;
		}

		// A null result without an exception also fails the task. It is reported with no cause.
		if( mapCacheEntries==null ) {
			setErrorMessage("getMapCacheEntries failed", null);
			return false;
		}
		// Only reached with a non-null list; an empty list replaces the saved entries with none.
		EvbeviaUserUtil.setMapCacheEntries(context, mapCacheEntries);
		return true;
	}
}
