/*
 * Parses one project record from JSON into its ids, name, optional map center, plant list and form
 * ids, keeping the raw text. Missing optional parts become null or an empty list, so callers must
 * check getCenter and getPlantListName for null.
 */
package org.evbevia.observerpro.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models a project.
 */
public class Project {

  private final String mJson;
  private final String mId;
  private final String mOrganizationId;
  private final String mName;
  private final LatLng mCenter;
  private final List<String> mPlantList;
  private final String mPlantListName;
  private final List<String> mFormIds;

  public Project(String json) throws JSONException {
    mJson = json;
    JSONObject jsonObject = new JSONObject(json);
    mId = jsonObject.getString("id");
    mOrganizationId = jsonObject.getString("orgId");
    mName = jsonObject.getString("name");
    // Once center_lat is present, center_lng is required too. Each value is read as text and
    // parsed, so a non-numeric value throws NumberFormatException.
    if (jsonObject.has("center_lat")) {
      double lat = Double.parseDouble(jsonObject.getString("center_lat"));
      double lng = Double.parseDouble(jsonObject.getString("center_lng"));
      mCenter = new LatLng(lat, lng);
    } else {
      mCenter = null;
    }

    mPlantList = new ArrayList<>();
    if (jsonObject.has("plantlist")) {
      // A plantlist key that is not an array is ignored, leaving the list empty.
      JSONArray plantListArray = jsonObject.optJSONArray("plantlist");
      if (plantListArray != null) {
        for (int index = 0; index < plantListArray.length(); ++index) {
          mPlantList.add(plantListArray.getString(index));
        }
      }
    }
    mPlantListName = jsonObject.optString("plantlistName", null);

    mFormIds = new ArrayList<>();
    // Unlike plantlist, a formIds key that is not an array throws JSONException.
    if (jsonObject.has("formIds")) {
      JSONArray formIdsArray = jsonObject.getJSONArray("formIds");
      for (int index = 0; index < formIdsArray.length(); ++index) {
        mFormIds.add(formIdsArray.getString(index));
      }
    }
  }

  public String getJson() {
    return mJson;
  }

  public String getId() {
    return mId;
  }

  public String getOrganizationId() {
    return mOrganizationId;
  }

  public String getName() {
    return mName;
  }

  public LatLng getCenter() {
    return mCenter;
  }

  public List<String> getPlantList() {
    return mPlantList;
  }

  public String getPlantListName() {
    return mPlantListName;
  }

  public List<String> getFormIds() {
    return mFormIds;
  }
}
