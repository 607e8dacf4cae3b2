/*
 * Static wrappers around the Evbevia web API. Each query builds a URL from a configured base
 * string plus a parameter map, where "what" names the operation and "token" carries the value
 * returned by signIn. It fetches the URL through HttpUtil2 and parses the body as a JSON object
 * whose "status" must equal "ok" in any case before "data" is read; any other status returns null.
 * putObservation instead posts a multipart form to a separate upload URL and reads back a record
 * number.
 */
package org.evbevia.observerpro.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.elravik.util.LogT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.model.MapCacheEntry;
import org.evbevia.observerpro.model.Observation;
import org.evbevia.observerpro.model.Organization;
import org.evbevia.observerpro.model.PlantListsEntry;
import org.evbevia.observerpro.model.Project;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EvbeviaApiUtil {

	private static final String TAG = EvbeviaApiUtil.class.getSimpleName();

	/**
	 * Sign in to a Evbevia account and return an authentication token.
	 * @param context the context.
	 * @param username the username.
	 * @param password the password.
	 * @return the authentication token, or null if there was a problem.
	 * @throws IOException if there was an <code>IOException</code>.
	 * @throws InterruptedException if the operation was interrupted.
	 * @throws JSONException if there was a <code>JSONException</code>.
	 */
	public static String signIn(Context context, String username, String password)
			throws IOException, InterruptedException, JSONException {
		LogT.d(TAG, "signIn");
		String url = context.getString(R.string.config_url_evbeviaApi);
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("what", "signin");
		// The username and password go in the Authorization header that HttpUtil2 sends, not in
		// the url.
		params.put("equip", Build.MODEL + ";" + Build.VERSION.RELEASE);
		Uri uri = HttpUtil2.getUrl(url, params);

		// Only signIn builds HttpUtil2 with credentials; the other calls pass just the context and
		// rely on the token parameter.
		HttpUtil2 util = new HttpUtil2(context, username, password);
		byte[] bytes = util.requestBytes(uri, 0);
		// The bytes are decoded with the platform default charset, which on Android is UTF-8.
		JSONObject json = new JSONObject(new String(bytes));
		// optString returns an empty string when status is absent, so a missing status also
		// returns null instead of throwing.
		if (!"ok".equalsIgnoreCase(json.optString("status"))) {
			LogT.w(TAG, "signIn: bad status '" + json.optString("status") + "'");
			return null;
		}
		LogT.d(TAG, "signIn: success");
		// Even with an ok status, a missing data field throws JSONException instead of returning
		// null.
		return json.getString("data");
	}

	/**
	 * Get the list of organizations to which the user has access.
	 * @param context the context.
	 * @param token the authentication token.
	 * @return the list of organization ids, or null if there was a problem.
	 * @throws IOException if there was an <code>IOException</code>.
	 * @throws InterruptedException if the operation was interrupted.
	 * @throws JSONException if there was a <code>JSONException</code>.
	 */
	public static List<String> getOrganizationIds(Context context, String token)
			throws IOException, InterruptedException, JSONException {
		LogT.d(TAG, "getOrganizations");
		String url = context.getString(R.string.config_url_evbeviaApi);
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("what", "orgs");
		params.put("token", token);
		Uri uri = HttpUtil2.getUrl(url, params);

		HttpUtil2 util = new HttpUtil2(context);
		byte[] bytes = util.requestBytes(uri, 0);
		JSONObject json = new JSONObject(new String(bytes));
		if (!"ok".equalsIgnoreCase(json.optString("status"))) {
			LogT.w(TAG, "getOrganizations: bad status '" + json.optString("status") + "'");
			return null;
		}
		LogT.d(TAG, "getOrganizations: success '" + json.toString() + "'");

		List<String> orgIds = new ArrayList<String>();
		// Each data element must be an object with an id; a missing id throws JSONException for
		// the whole call instead of being skipped.
		JSONArray jarray = json.getJSONArray("data");
		for (int i = 0; i < jarray.length(); i++) {
			json = jarray.getJSONObject(i);
			orgIds.add(json.getString("id"));
		}
		return orgIds;
	}

	/**
	 * Get information about an organization.
	 * @param context the context.
	 * @param token the authentication token.
	 * @param orgId the organization id.
	 * @return the organization model object, or null if there was a problem.
	 * @throws IOException if there was an <code>IOException</code>.
	 * @throws InterruptedException if the operation was interrupted.
	 * @throws JSONException if there was a <code>JSONException</code>.
	 */
	public static Organization getOrganization(Context context, String token, String orgId)
			throws IOException, InterruptedException, JSONException {
		LogT.d(TAG, "getOrganization " + orgId);
		String url = context.getString(R.string.config_url_evbeviaApi);
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("what", "orgdata");
		params.put("token", token);
		params.put("orgid", orgId);
		Uri uri = HttpUtil2.getUrl(url, params);

		HttpUtil2 util = new HttpUtil2(context);
		byte[] bytes = util.requestBytes(uri, 0);
		JSONObject json = new JSONObject(new String(bytes));
		if (!"ok".equalsIgnoreCase(json.optString("status"))) {
			LogT.w(TAG, "getOrganization: bad status '" + json.optString("status") + "'");
			return null;
		}
		LogT.d(TAG, "getOrganization: success '" + json.toString() + "'");

		// Only the data object is handed to Organization; the status wrapper is dropped.
		json = json.getJSONObject("data");
		return new Organization(json.toString());
	}

	/**
	 * Get information about a project.
	 * @param context the context.
	 * @param token the authentication token.
	 * @param projectId the project id.
	 * @return the project model object, or null if there was a problem.
	 * @throws IOException if there was an <code>IOException</code>.
	 * @throws InterruptedException if the operation was interrupted.
	 * @throws JSONException if there was a <code>JSONException</code>.
	 */
	public static Project getProject(Context context, String token, String projectId)
			throws IOException, InterruptedException, JSONException {
		LogT.d(TAG, "getProject " + projectId);
		String url = context.getString(R.string.config_url_evbeviaApi);
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("what", "projdata");
		params.put("token", token);
		params.put("project", projectId);
		Uri uri = HttpUtil2.getUrl(url, params);

		HttpUtil2 util = new HttpUtil2(context);
		byte[] bytes = util.requestBytes(uri, 0);
		JSONObject json = new JSONObject(new String(bytes));
		if (!"ok".equalsIgnoreCase(json.optString("status"))) {
			LogT.w(TAG, "getProject: bad status '" + json.optString("status") + "'");
			return null;
		}
		JSONObject data = json.getJSONObject("data");
		Project project = new Project(data.toString());
		// The log line runs after Project is built, so a Project parse failure throws before
		// anything is logged.
		LogT.d(TAG, "getProject: success '" + json.toString() + "'");
		return project;
	}

	/**
	 * Get list of observations for the project.
	 * @param context the context.
	 * @param token the authentication token.
	 * @param projectId the project id.
	 * @return the list of observations, or null if there was a problem.
	 * @throws IOException if there was an <code>IOException</code>.
	 * @throws InterruptedException if the operation was interrupted.
	 * @throws JSONException if there was a <code>JSONException</code>.
	 */
	public static JSONArray getProjectObservations(Context context, String token, String projectId)
			throws IOException, InterruptedException, JSONException {
		LogT.d(TAG, "getProjectObservations " + projectId);
		String url = context.getString(R.string.config_url_evbeviaApi);
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("what", "projocc");
		params.put("token", token);
		params.put("project", projectId);
		Uri uri = HttpUtil2.getUrl(url, params);

		HttpUtil2 util = new HttpUtil2(context);
		byte[] bytes = util.requestBytes(uri, 0);
		JSONObject json = new JSONObject(new String(bytes));
		if (!"ok".equalsIgnoreCase(json.optString("status"))) {
			LogT.w(TAG, "getProjectObservations: bad status '" + json.optString("status") + "'");
			return null;
		}
		// The array is returned as-is; callers read each observation's fields themselves.
		JSONArray jarray = json.getJSONArray("data");
		LogT.d(TAG, "getProjectObservations: success, "
			+ projectId + " has " + jarray.length() + " observations");
		return jarray;
	}

	/**
	 * Submit an observation to Evbevia, return the new record id, or null if there was an error
	 *
	 * @param context the context.
	 * @param token the authentication token.
	 * @param item the observation to submit.
	 * @return the new record id, or null.
	 */
	public static String putObservation(Context context, String token, Observation item) throws IOException, OutOfMemoryError {
		LogT.d(TAG, "putObservation");
		String url = context.getString(R.string.config_url_upload);
		// The upload URL gets an empty parameter map; the token travels in the multipart body
		// instead.
		Uri uri = HttpUtil2.getUrl(url, new TreeMap<String, Object>());

		Map<String, String> body = new TreeMap<String, String>();
		body.put("token", token);
		body.put("formId", item.getFormId());
		body.put("record", item.getFormItemValuesAsJson());
		// Each attachment is listed in the body under its absolute path, as both key and value,
		// and the same files are passed separately to postMultipart.
		for (File file : item.getFormItemExternalFiles()) {
			body.put(file.getAbsolutePath(), file.getAbsolutePath());
		}
		LogT.d(TAG, "putObservation: body.record '" + body.get("record") + "', " + item.getFormItemExternalFiles().size() + " attachments");

		HttpUtil2 util = new HttpUtil2(context);
		byte[] bytes = util.postMultipart(uri, body, item.getFormItemExternalFiles());
		// Surrounding whitespace is trimmed before the text is parsed as JSON.
		String res = (new String(bytes)).trim();
		LogT.d(TAG, "putObservation: result '" + res + "'");

		try {
			JSONObject json = new JSONObject(res);
			String status = json.getString("status");
			if (!"ok".equalsIgnoreCase(status)) {
				LogT.w(TAG, "bad result status '" + status + "'");
				return null;
			}
			String recordId = json.getString("seq_num");
			// A JSON null seq_num is read by getString as the text "null", so it is mapped back to
			// a Java null here; a real string "null" is treated the same way.
			if ("null".equalsIgnoreCase(recordId)) {
				recordId = null;
			}
			return recordId;
		} catch (JSONException e) {
			// The method declares only IOException, so parse errors are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get list of regions for the organization.
	 * @param context the context.
	 * @param token the authentication token.
	 * @param organizationId the organization id.
	 * @return the list of regions, or null if there was a problem.
	 * @throws IOException if there was an <code>IOException</code>.
	 * @throws InterruptedException if the operation was interrupted.
	 * @throws JSONException if there was a <code>JSONException</code>.
	 */
	public static JSONArray getOrganizationRegions(Context context, String token, String organizationId)
			throws IOException, InterruptedException, JSONException {
		LogT.d(TAG, "getOrganizationRegions " + organizationId);
		String url = context.getString(R.string.config_url_evbeviaApi);
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("what", "orgregion");
		params.put("token", token);
		params.put("orgid", organizationId);
		Uri uri = HttpUtil2.getUrl(url, params);

		HttpUtil2 util = new HttpUtil2(context);
		byte[] bytes = util.requestBytes(uri, 0);
		JSONObject json = new JSONObject(new String(bytes));
		if (!"ok".equalsIgnoreCase(json.optString("status"))) {
			LogT.w(TAG, "getOrganizationRegions: bad status '" + json.optString("status") + "'");
			return null;
		}

		// Flatten the non-null "region" entries of all data items into one list.
		JSONArray list = new JSONArray();
		JSONArray jarray = json.getJSONArray("data");
		for (int i = 0; i < jarray.length(); i++) {
			json = jarray.getJSONObject(i);
			// Items without a region key add nothing. Entries are appended in server order, item
			// by item, and each non-null entry must be an object, or getJSONObject throws.
			if (json.has("region")) {
				JSONArray regions = json.getJSONArray("region");
				for (int j = 0; j < regions.length(); j++) {
					if (!regions.isNull(j)) {
						list.put(regions.getJSONObject(j));
					}
				}
			}
		}
		LogT.d(TAG, "getOrganizationRegions: success, "
			+ organizationId + " has " + list.length() + " items");
		return list;
	}

	/**
	 * Get global plant lists.
	 * @param context the context.
	 * @param token the authentication token.
	 * @return the list of plant lists, or null if there was a problem.
	 * @throws IOException if there was an <code>IOException</code>.
	 * @throws InterruptedException if the operation was interrupted.
	 * @throws JSONException if there was a <code>JSONException</code>.
	 */
	public static List<PlantListsEntry> getPlantLists(Context context, String token)
			throws IOException, InterruptedException, JSONException {
		LogT.d(TAG, "getPlantLists");
		String url = context.getString(R.string.config_url_evbeviaApi);
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("what", "plantlists");
		params.put("token", token);
		Uri uri = HttpUtil2.getUrl(url, params);

		HttpUtil2 util = new HttpUtil2(context);
		byte[] bytes = util.requestBytes(uri, 0);
		JSONObject json = new JSONObject(new String(bytes));
		if (!"ok".equalsIgnoreCase(json.optString("status"))) {
			LogT.w(TAG, "getPlantLists: bad status '" + json.optString("status") + "'");
			return null;
		}

		List<PlantListsEntry> entries = new ArrayList<PlantListsEntry>();
		JSONArray jarray = json.getJSONArray("data");
		for (int i = 0; i < jarray.length(); i++) {
			json = jarray.getJSONObject(i);
			// Each entry is serialized back to JSON text because PlantListsEntry is built from a
			// string.
			entries.add(new PlantListsEntry(json.toString()));
		}
		LogT.d(TAG, "getPlantLists: success, " + entries.size() + " items");
		return entries;
	}

	/**
	 * Get items for a global plant list.
	 * @param context the context.
	 * @param token the authentication token.
	 * @param id the plant list id.
	 * @return the list of plant list items, or null if there was a problem.
	 * @throws IOException if there was an <code>IOException</code>.
	 * @throws InterruptedException if the operation was interrupted.
	 * @throws JSONException if there was a <code>JSONException</code>.
	 */
	public static List<String> getPlantList(Context context, String token, String id)
			throws IOException, InterruptedException, JSONException {
		LogT.d(TAG, "getPlantList");
		String url = context.getString(R.string.config_url_evbeviaApi);
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("what", "plantlist");
		params.put("id", id);
		params.put("token", token);
		Uri uri = HttpUtil2.getUrl(url, params);

		HttpUtil2 util = new HttpUtil2(context);
		byte[] bytes = util.requestBytes(uri, 0);
		JSONObject json = new JSONObject(new String(bytes));
		if (!"ok".equalsIgnoreCase(json.optString("status"))) {
			LogT.w(TAG, "getPlantList: bad status '" + json.optString("status") + "'");
			return null;
		}
		LogT.d(TAG, "getPlantList: success '" + json.toString() + "'");

		List<String> entries = new ArrayList<String>();
		JSONArray jarray = json.getJSONArray("data");
		for (int i = 0; i < jarray.length(); i++) {
			// getString also accepts non-string entries such as numbers and returns their text
			// form.
			entries.add(jarray.getString(i));
		}
		LogT.d(TAG, "getPlantList: success, " + entries.size() + " entries");
		return entries;
	}

	/**
	 * Get list of map caches for static maps.
	 * @param context the context.
	 * @param token the authentication token.
	 * @return the list of map caches, or null if there was a problem.
	 * @throws IOException if there was an <code>IOException</code>.
	 * @throws InterruptedException if the operation was interrupted.
	 * @throws JSONException if there was a <code>JSONException</code>.
	 */
	public static List<MapCacheEntry> getMapCacheEntries(Context context, String token)
			throws IOException, InterruptedException, JSONException {
		LogT.d(TAG, "getMapCacheEntries");
		String url = context.getString(R.string.config_url_evbeviaApi);
		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("what", "mapcaches");
		params.put("token", token);
		Uri uri = HttpUtil2.getUrl(url, params);

		HttpUtil2 util = new HttpUtil2(context);
		byte[] bytes = util.requestBytes(uri, 0);
		JSONObject json = new JSONObject(new String(bytes));
		if (!"ok".equalsIgnoreCase(json.optString("status"))) {
			LogT.w(TAG, "getMapCacheEntries: bad status '" + json.optString("status") + "'");
			return null;
		}

		List<MapCacheEntry> entries = new ArrayList<MapCacheEntry>();
		JSONArray jarray = json.getJSONArray("data");
		for (int i = 0; i < jarray.length(); i++) {
			json = jarray.getJSONObject(i);
			// Each entry is passed to MapCacheEntry as JSON text, the same way plant list entries
			// are handled.
			entries.add(new MapCacheEntry(json.toString()));
		}
		LogT.d(TAG, "getMapCacheEntries: success, " + entries.size() + " items");
		return entries;
	}
}
