/*
 * Parses one organization record from JSON, keeping the raw text, the required id and name,
 * optional link and graphic paths, and the ids of its projects. The URL getters turn a path
 * starting with a slash into an absolute address on a fixed site base and return anything else
 * unchanged.
 */
package org.evbevia.observerpro.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models an organization.
 */
public class Organization {

  private final String mJson;
  private final String mId;
  private final String mName;
  private final String mOrganizationUrl;
  private final String mLogoUrl;
  private final String mSplashUrl;
  private final List<String> mProjectIds = new ArrayList<>();

  public Organization(String json) throws JSONException {
    mJson = json;
    JSONObject jsonObject = new JSONObject(json);
    mId = jsonObject.getString("id");
    mName = jsonObject.getString("name");
    // optString yields an empty string for a missing key, so the URL getters never see null and
    // simply return empty.
    mOrganizationUrl = jsonObject.optString("orgUrl");
    mLogoUrl = jsonObject.optString("logoGraphic");
    mSplashUrl = jsonObject.optString("splashGraphic");

    JSONArray projects = jsonObject.optJSONArray("projects");
    if (projects != null) {
      for (int index = 0; index < projects.length(); ++index) {
        // Each project entry must be an object with an id, otherwise the constructor throws
        // JSONException.
        mProjectIds.add(projects.getJSONObject(index).getString("id"));
      }
    }
  }

  public String getJson() {
    return mJson;
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  public String getOrganizationUrl() {
    if (mOrganizationUrl.startsWith("/")) {
      return "https://www.observer.example" + mOrganizationUrl;
    }
    return mOrganizationUrl;
  }

  public String getLogoUrl() {
    if (mLogoUrl.startsWith("/")) {
      return "https://www.observer.example" + mLogoUrl;
    }
    return mLogoUrl;
  }

  public String getSplashUrl() {
    if (mSplashUrl.startsWith("/")) {
      return "https://www.observer.example" + mSplashUrl;
    }
    return mSplashUrl;
  }

  /**
   * Returns the internal list itself, so a caller's changes show up in this object.
   */
  public List<String> getProjectIds() {
    return mProjectIds;
  }
}
