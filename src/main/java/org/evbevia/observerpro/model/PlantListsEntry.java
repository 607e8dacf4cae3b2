/*
 * Parses one plant-list record from JSON and keeps the raw text. listid and name are required and
 * throw JSONException when absent, while a missing orgid becomes an empty string.
 */
package org.evbevia.observerpro.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models an entry in the list of plant lists.
 */
public class PlantListsEntry {

  private final String mJson;
  private final String mListId;
  private final String mName;
  private final String mOrganizationId;

  public PlantListsEntry(String json) throws JSONException {
    mJson = json;
    JSONObject jsonObject = new JSONObject(json);
    mListId = jsonObject.getString("listid");
    mName = jsonObject.getString("name");
    mOrganizationId = jsonObject.optString("orgid");
  }

  public String getJson() {
    return mJson;
  }

  public String getListId() {
    return mListId;
  }

  public String getName() {
    return mName;
  }

  public String getOrganizationId() {
    return mOrganizationId;
  }
}
