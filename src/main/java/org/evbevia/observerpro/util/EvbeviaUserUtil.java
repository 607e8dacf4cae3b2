/*
 * Stores the user's credentials, API token, selections and downloaded server data in one private
 * SharedPreferences file named after this class. Single values are stored as strings. Lists are
 * stored as a JSON array of strings, and model objects are stored as their getJson text and
 * rebuilt through their JSON constructors when read. Per-organization regions and per-plant-list
 * items use keys with ":" and the id appended. Writes use apply, so later reads in the same
 * process see them at once while the disk write happens in the background.
 */
package org.evbevia.observerpro.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.evbevia.observerpro.model.MapCacheEntry;
import org.evbevia.observerpro.model.Organization;
import org.evbevia.observerpro.model.PlantListsEntry;
import org.evbevia.observerpro.model.Project;
import org.json.JSONArray;
import org.json.JSONException;

public class EvbeviaUserUtil {

	private static final String TAG = EvbeviaUserUtil.class.getSimpleName();

	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_API_TOKEN = "apiToken";
	private static final String PREF_ORGANIZATION_ID = "organizationId";
	private static final String PREF_ORGANIZATION_LIST = "organizationIdList";
	private static final String PREF_ORGANIZATION_REGIONS = "organizationRegions";
	private static final String PREF_PROJECT_ID = "projectId";
	private static final String PREF_PROJECT_LIST = "projectIdList";
	private static final String PREF_PLANT_LISTS = "plantLists";
	private static final String PREF_PLANT_LIST = "plantList";
	private static final String PREF_MAP_CACHE_ENTRIES = "mapCacheEntries";

	private static boolean __has(Context context, String key) {
		// Every helper opens the file by the class's simple name, so all methods here share one
		// preferences file.
		SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		return sharedPrefs.contains(key);
	}

	private static void __remove(Context context, String key) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		sharedPrefs.edit().remove(key).apply();
	}

	private static String __getString(Context context, String key, String dflt) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		return sharedPrefs.getString(key, dflt);
	}

	private static void __setString(Context context, String key, String value) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// A null value removes the key, so a later __has returns false and __getString returns the
		// default; e.g. setUsername(null) makes hasUsername false.
		if (value != null) {
			editor.putString(key, value);
		} else {
			editor.remove(key);
		}
		editor.apply();
	}

	/** Read a List<String> from the shared preferences. */
	private static List<String> __getList(Context context, String key) {
		// A missing key gives an empty list, never null, so a list that was never stored reads the
		// same as one stored empty.
		List<String> list = new ArrayList<String>();
		String json = __getString(context, key, null);
		if (json != null) {
			try {
				JSONArray jarray = new JSONArray(json);
				for (int i = 0; i < jarray.length(); i++) {
					list.add(jarray.getString(i));
				}
			} catch (JSONException e) {
				// Not likely to happen, since we have a known format.
				throw new RuntimeException(e);
			}
		}
		return list;
	}

	/** Write a List<String> to the shared preferences. */
	private static void __setList(Context context, String key, List<String> list) {
		// A null list stores null, which removes the key, while an empty list stores "[]".
		String json = null;
		if (list != null) {
			JSONArray jarray = new JSONArray();
			for (String item : list) {
				jarray.put(item);
			}
			json = jarray.toString();
		}
		__setString(context, key, json);
	}

	public static boolean hasUsername(Context context) {
		// Because null values remove the key, a present key always holds a non-null string.
		return __has(context, PREF_USERNAME);
	}

	public static String getUsername(Context context) {
		return __getString(context, PREF_USERNAME, null);
	}

	public static void setUsername(Context context, String username) {
		__setString(context, PREF_USERNAME, username);
	}

	public static boolean hasPassword(Context context) {
		return __has(context, PREF_PASSWORD);
	}

	public static String getPassword(Context context) {
		return __getString(context, PREF_PASSWORD, null);
	}

	/**
	 * The password has a dedicated remove method; the username is cleared by setUsername(null).
	 */
	public static void removePassword(Context context) {
		__remove(context, PREF_PASSWORD);
	}

	public static String getApiToken(Context context) {
		return __getString(context, PREF_API_TOKEN, null);
	}

	public static void setApiToken(Context context, String token) {
		__setString(context, PREF_API_TOKEN, token);
	}

	public static String getOrganizationId(Context context) {
		return __getString(context, PREF_ORGANIZATION_ID, null);
	}

	public static void setOrganizationId(Context context, String id) {
		__setString(context, PREF_ORGANIZATION_ID, id);
	}

	/** Get list of organizations to which the user has access. */
	public static List<Organization> getOrganizationList(Context context) {
		List<String> jsonList = __getList(context, PREF_ORGANIZATION_LIST);
		List<Organization> list = new ArrayList<Organization>(jsonList.size());
		for (String json : jsonList) {
			try {
				list.add(new Organization(json));
			} catch (JSONException e) {
				// Not likely to happen, since we have a known format.
				throw new RuntimeException(e);
			}
		}
		return list;
	}

	/** Set list of organizations to which the user has access. */
	public static void setOrganizationList(Context context, List<Organization> list) {
		// The list must be non-null, since size() is called on it; setPlantLists is the only
		// setter here that treats null as empty.
		List<String> jsonList = new ArrayList<String>(list.size());
		for (Organization org : list) {
			jsonList.add(org.getJson());
		}
		__setList(context, PREF_ORGANIZATION_LIST, jsonList);
	}

	/** Get the organization with the given id, or null if it's not found. */
	public static Organization getOrganization(Context context, String orgId) {
		// Every lookup reads and parses the whole stored list, then returns the first id match. A
		// null orgId never matches, so the result is null.
		for (Organization org : getOrganizationList(context)) {
			if (org.getId().equals(orgId)) {
				return org;
			}
		}
		return null;
	}

	/** Set the regions list for the given organization. */
	public static void setOrganizationRegions(Context context, String orgId, JSONArray regions) {
		// For orgId "abc" the key is "organizationRegions:abc". Null regions removes that key.
		__setString(context, PREF_ORGANIZATION_REGIONS + ":" + orgId,
			(regions != null) ? regions.toString() : null);
	}

	/** Get the regions list for the given organization. */
	public static JSONArray getOrganizationRegions(Context context, String orgId) {
		JSONArray regions = null;
		String json = __getString(context, PREF_ORGANIZATION_REGIONS + ":" + orgId, null);
		if (json != null) {
			try {
				regions = new JSONArray(json);
			} catch (JSONException e) {
				// Not likely to happen, since we have a known format.
				throw new RuntimeException(e);
			}
		}
		// Unlike the list getters, this returns null rather than an empty array when nothing is
		// stored.
		return regions;
	}


	public static String getProjectId(Context context) {
		return __getString(context, PREF_PROJECT_ID, null);
	}

	public static void setProjectId(Context context, String id) {
		__setString(context, PREF_PROJECT_ID, id);
	}

	/** Get list of projects to which the user has access. */
	public static List<Project> getProjectList(Context context) {
		List<String> jsonList = __getList(context, PREF_PROJECT_LIST);
		List<Project> list = new ArrayList<Project>(jsonList.size());
		for (String json : jsonList) {
			try {
				list.add(new Project(json));
			} catch (JSONException e) {
				// Not likely to happen, since we have a known format.
				throw new RuntimeException(e);
			}
		}
		return list;
	}

	/** Set list of projects to which the user has access. */
	public static void setProjectList(Context context, List<Project> list) {
		List<String> jsonList = new ArrayList<String>(list.size());
		for (Project project : list) {
			jsonList.add(project.getJson());
		}
		__setList(context, PREF_PROJECT_LIST, jsonList);
	}

	/** Get the project with the given id, or null if it's not found. */
	public static Project getProject(Context context, String projectId) {
		// Like getOrganization, this parses the whole stored project list on each call and returns
		// the first id match.
		for (Project project : getProjectList(context)) {
			if (project.getId().equals(projectId)) {
				return project;
			}
		}
		return null;
	}


	/** Get the list of global plant lists. */
	public static List<PlantListsEntry> getPlantLists(Context context) {
		List<String> jsonList = __getList(context, PREF_PLANT_LISTS);
		List<PlantListsEntry> list = new ArrayList<PlantListsEntry>(jsonList.size());
		for (String json : jsonList) {
			try {
				list.add(new PlantListsEntry(json));
			} catch (JSONException e) {
				// Not likely to happen, since we have a known format.
				throw new RuntimeException(e);
			}
		}
		return list;
	}

	/** Set the list of global plant lists. */
	public static void setPlantLists(Context context, List<PlantListsEntry> list) {
		// jsonList is never null, so a null input stores "[]" instead of removing the key.
		List<String> jsonList = new ArrayList<String>();
		if (list != null) {
			for (PlantListsEntry entry : list) {
				jsonList.add(entry.getJson());
			}
		}
		__setList(context, PREF_PLANT_LISTS, jsonList);
	}

	/** Get the items for the given global plant list. */
	public static List<String> getPlantList(Context context, String plantListId) {
		// An unknown plantListId gives an empty list rather than null.
		return __getList(context, PREF_PLANT_LIST + ":" + plantListId);
	}

	/** Set the items for the given global plant list. */
	public static void setPlantList(Context context, String plantListId, List<String> list) {
		__setList(context, PREF_PLANT_LIST + ":" + plantListId, list);
	}


	/** Get list of map caches for static maps. */
	public static List<MapCacheEntry> getMapCacheEntries(Context context) {
		List<String> jsonList = __getList(context, PREF_MAP_CACHE_ENTRIES);
		List<MapCacheEntry> list = new ArrayList<MapCacheEntry>(jsonList.size());
		for (String json : jsonList) {
			try {
				list.add(new MapCacheEntry(json));
			} catch (JSONException e) {
				// Not likely to happen, since we have a known format.
				throw new RuntimeException(e);
			}
		}
		return list;
	}

	/** Set the list of map caches for static maps. */
	public static void setMapCacheEntries(Context context, List<MapCacheEntry> list) {
		// A null list throws here, because its size is read before anything is stored.
		List<String> jsonList = new ArrayList<String>(list.size());
		for (MapCacheEntry entry : list) {
			jsonList.add(entry.getJson());
		}
		__setList(context, PREF_MAP_CACHE_ENTRIES, jsonList);
	}
}
