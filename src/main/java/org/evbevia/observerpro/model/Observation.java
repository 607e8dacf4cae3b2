/*
 * Holds one observation record in memory and converts it between a form result, a server record
 * JSON and the flat values the app stores. Form item values live in one JSON object keyed by item
 * id, external media in a JSON array of absolute paths, and the thumbnail as JPEG bytes.
 * setFromFormResult and createObservationFromRecordJSON fill these from their sources and also
 * write derived values back into the form item object. Setters return this so calls can be
 * chained. The timestamp is kept as text in a GMT pattern and parsed back on demand.
 */
package org.evbevia.observerpro.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.data.PlantPhotos;
import org.evbevia.observerpro.formitem.FormItemMap;
import org.evbevia.observerpro.modules.CameraHelper;
import org.evbevia.observerpro.modules.FormHelper;
import org.evbevia.observerpro.modules.PlantHelper;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a model for an observation record.
 */
public class Observation {

  private static final String TAG = Observation.class.getSimpleName();

  private String mFormId = null;
  /**
   * The form setters store strings, but setFromFormResult adds numeric entries such as timestamp
   * and lat, so readers should not assume every value is a string.
   */
  private JSONObject mFormItemValues = new JSONObject();
  /**
   * Absolute file paths; addExternalFile keeps them free of duplicates.
   */
  private JSONArray mExternalFiles = new JSONArray();
  private String mTitle = null;
  private String mSummary = null;
  /**
   * JPEG-encoded bytes, or null when no thumbnail is set.
   */
  private byte[] mThumbnail = null;
  private LatLng mLocation = null;
  /**
   * Stays 0.0 until setLocation is called; setFromFormResult also writes 0.0 coordinates when
   * there is no location.
   */
  private double mAccuracy = 0.0;
  private String mOrganizationId = null;
  private String mProjectId = null;

  private final Context mContext;
  /**
   * Formats in GMT with pattern yyyy-MM-dd HH:mm:ss. It stamps new records and parses mTimestamp
   * back, so a timestamp in any other pattern fails to parse.
   */
  private final SimpleDateFormat mDateFormat;
  private String mTimestamp;

  public Observation(Context context) {
    mContext = context;

    mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    // Set the timestamp to NOW by default.
    mTimestamp = mDateFormat.format(new Date());
  }

  /**
   * Any text is accepted, but only text in the full GMT pattern converts in getPosixTimestamp.
   */
  public void setTimestamp(String timestamp) {
    mTimestamp = timestamp;
  }

  public String getTimestamp() {
    return mTimestamp;
  }

  /**
   * Returns whole seconds since the epoch by integer division of the parsed milliseconds, so 1,999
   * ms gives 1. Returns -1 when the stored text does not match the pattern.
   */
  public long getPosixTimestamp() {
    Date date;
    try {
      date = mDateFormat.parse(mTimestamp);
    } catch (ParseException exception) {
      Log.e(TAG, exception.toString(), exception);
      return -1L;
    }
    return date.getTime() / 1000;
  }

  public String getFormId() {
    return mFormId;
  }

  public Observation setFormId(String formId) {
    mFormId = formId;
    return this;
  }

  /**
   * Return a list of all of the form item ids.
   */
  public List<String> getFormItemIds() {
    // Keys come back in whatever order the JSON object iterates them.
    List<String> list = new ArrayList<>(mFormItemValues.length());
    Iterator<String> iterator = mFormItemValues.keys();
    while (iterator.hasNext()) {
      list.add(iterator.next());
    }
    return list;
  }

  public String getFormItemValuesAsJson() {
    return mFormItemValues.toString();
  }

  public Bundle getFormItemValuesAsBundle() {
    Bundle formItemValues = new Bundle();
    for (String id : getFormItemIds()) {
      formItemValues.putString(id, mFormItemValues.optString(id));
    }
    return formItemValues;
  }

  /**
   * The TreeMap sorts entries by item id, and optString turns numeric entries into their text
   * form.
   */
  public Map<String, String> getFormItemValuesAsMap() {
    Map<String, String> formItemValues = new TreeMap<>();
    for (String id : getFormItemIds()) {
      formItemValues.put(id, mFormItemValues.optString(id));
    }
    return formItemValues;
  }

  /**
   * Replaces every value at once. Malformed JSON is treated as a programming error and rethrown
   * unchecked.
   */
  public Observation setFormItemValuesFromJson(String formItemValuesJson) {
    try {
      mFormItemValues = new JSONObject(formItemValuesJson);
    } catch (JSONException e) {
      Log.e(TAG, e.toString(), e);
      throw new RuntimeException(e); // programmer error
    }
    return this;
  }

  /**
   * Discards all previous values, including any derived entries written by setFromFormResult.
   */
  public Observation setFormItemValuesFromBundle(Bundle formItemValues) {
    mFormItemValues = new JSONObject();
    try {
      for (String key : formItemValues.keySet()) {
        mFormItemValues.put(key, formItemValues.getString(key));
      }
    } catch (JSONException e) {
      Log.e(TAG, e.toString(), e);
      throw new RuntimeException(e); // programmer error
    }
    return this;
  }

  public String getFormItemValue(String formItemId) {
    return mFormItemValues.optString(formItemId);
  }

  /**
   * A null value removes the item so it no longer appears among the ids; any other value replaces
   * the old one.
   */
  public Observation setFormItemValue(String formItemId, String formItemValue) {
    if (formItemValue == null) {
      if (mFormItemValues.has(formItemId))
        mFormItemValues.remove(formItemId);
    } else {
      try {
        mFormItemValues.put(formItemId, formItemValue);
      } catch (JSONException e) {
        Log.e(TAG, e.toString(), e);
        throw new RuntimeException(e); // programmer error
      }
    }
    return this;
  }

  /**
   * Each stored path becomes a File without checking that it still exists.
   */
  public List<File> getFormItemExternalFiles() {
    List<File> list = new ArrayList<>(mExternalFiles.length());
    for (int index = 0; index < mExternalFiles.length(); index++) {
      list.add(new File(mExternalFiles.optString(index)));
    }
    return list;
  }

  public String getExternalFilesAsJson() {
    return mExternalFiles.toString();
  }

  public Observation setExternalFilesFromJson(String filesAsJson) {
    try {
      mExternalFiles = new JSONArray(filesAsJson);
    } catch (JSONException e) {
      Log.e(TAG, e.toString(), e);
      throw new RuntimeException(e); // programmer error
    }
    return this;
  }

  /**
   * The path is made absolute before the duplicate check, so a relative and an absolute name for
   * the same file count as one entry. The check scans every stored path.
   */
  public Observation addExternalFile(File file) {
    if (file == null) {
      throw new IllegalArgumentException("bad file");
    }
    String path = file.getAbsolutePath();
    for (int index = 0; index < mExternalFiles.length(); index++) {
      if (path.equals(mExternalFiles.optString(index))) {
        // Don't add duplicates.
        return this;
      }
    }
    mExternalFiles.put(path);
    return this;
  }

  public String getTitle() {
    return mTitle;
  }

  public Observation setTitle(String title) {
    mTitle = title;
    return this;
  }

  public String getSummary() {
    return mSummary;
  }

  public Observation setSummary(String summary) {
    mSummary = summary;
    return this;
  }

  /**
   * Decodes the stored bytes on every call. An out-of-memory failure returns null, just like a
   * missing thumbnail.
   */
  public Bitmap getThumbnail() {
    if (mThumbnail != null) {
      try {
        return BitmapFactory.decodeByteArray(
                mThumbnail, 0, mThumbnail.length);
      } catch (OutOfMemoryError e) {
        // Limit insanity.
        Log.w(TAG, e.toString(), e);
        return null;
      }
    }
    return null;
  }

  /**
   * Scale and crop the bitmap to at most 96 by 96 pixels and store it as a
   * JPEG.
   */
  public Observation setThumbnail(Bitmap bitmap) {
    if (bitmap == null) {
      mThumbnail = null;
    } else {
      // First downscale if necessary.
      if ((bitmap.getWidth() > 96) || (bitmap.getHeight() > 96)) {
        // Taking the larger ratio makes the shorter side exactly 96, so the crop below fills a
        // square. Example: 200 by 100 gives scale 0.96 and size 192 by 96; the crop then takes the
        // 96 by 96 square starting at x 48, y 0.
        float scale =
                Math.max(((float)96) / bitmap.getWidth(),
                        ((float)96) / bitmap.getHeight());
        bitmap = Bitmap.createScaledBitmap(bitmap,
                (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
      }

      // Now apply the crop.
      Bitmap finalBitmap;
      // Images no larger than 96 on both sides are neither scaled nor cropped, so a 50 by 40 image
      // is stored at that size.
      if ((bitmap.getWidth() > 96) || (bitmap.getHeight() > 96)) {
        finalBitmap = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - 96) / 2,
                (bitmap.getHeight() - 96) / 2,
                Math.min(96, bitmap.getWidth()),
                Math.min(96, bitmap.getHeight()));
      } else {
        finalBitmap = bitmap;
      }

      // Store the final thumbnail.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      finalBitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
      mThumbnail = os.toByteArray();
    }
    return this;
  }

  public byte[] getThumbnailBytes() {
    return mThumbnail;
  }

  /**
   * Stores the bytes as given; a later setThumbnail call replaces them.
   */
  public Observation setThumbnailBytes(byte[] thumbnail) {
    mThumbnail = thumbnail;
    return this;
  }

  public LatLng getLocation() {
    return mLocation;
  }

  public double getAccuracy() {
    return mAccuracy;
  }

  public Observation setLocation(LatLng location, double accuracy) {
    mLocation = location;
    mAccuracy = accuracy;
    return this;
  }

  public String getOrganizationId() {
    return mOrganizationId;
  }

  public Observation setOrganizationId(String orgId) {
    mOrganizationId = orgId;
    return this;
  }

  public String getProjectId() {
    return mProjectId;
  }

  public Observation setProjectId(String projId) {
    mProjectId = projId;
    return this;
  }

  /**
   * Store the values in the form bundle in this record.
   * This method will not handle all values in the bundle.
   * @param formId Form id.
   * @param formValuesAsBundle Form values.
   */
  public Observation setFromFormResult(String formId,
                                       Bundle formResult,
                                       Bundle formValuesAsBundle) {
    // Order matters. Values are replaced first, so the date, plant, camera, audio and map lookups
    // see the new values, and the derived entries written at the end overwrite any item with the
    // same name.
    setFormId(formId);

    setFormItemValuesFromBundle(formValuesAsBundle);

    // If a date was entered, then override the timestamp (collection date).
    if (mFormItemValues.has("date")) {
      // An empty date keeps the creation-time timestamp. A non-empty one replaces it verbatim, so
      // a date without the time part later makes getPosixTimestamp return -1.
      String date = mFormItemValues.optString("date");
      if (date != null) {
        if (! date.isEmpty()) {
          setTimestamp(date);
        }
      }
    }

    // Gather the plant field name.
    String plant =
            FormHelper.getValueFromFirst(formResult, formValuesAsBundle,
                    "Plant");
    // Titles wrap the plant name, or the placeholder text, in italic markup.
    if (plant != null) {
      String plantCommonName = PlantHelper.getCommonName(mContext, plant);
      setTitle("<i>" + plant + "</i>");
      setSummary(plantCommonName);
    } else {
      setTitle("<i>" + mContext.getString(R.string.observation_title_empty) + "</i>");
      setSummary(mContext.getString(R.string.observation_summary_empty));
    }

    // Copy local camera files.
    List<String> cameraPathTail =
            FormHelper.getAllValues(formResult, formValuesAsBundle,
                    "Camera");
    // Each camera and audio value is added as a file path, and a path appearing in both lists
    // collapses to one entry.
    for (String pathTail : cameraPathTail) {
      Log.d(TAG, "setFromFormResult: adding camera value '" + pathTail + "'");
      addExternalFile(new File(pathTail));
    }

    // Copy local audio files.
    List<String> audioPathTail = FormHelper.getAllValues(
            formResult, formValuesAsBundle,
            "AudioRecorder");
    for (String pathTail : audioPathTail) {
      Log.d(TAG, "setFromFormResult: adding audio value '" + pathTail + "'");
      addExternalFile(new File(pathTail));
    }
    Log.d(TAG, "setFromFormResult: " + getFormItemExternalFiles().size() +
            " external file entries");

    // Set the thumbnail, first from any assigned camera and second by using
    // the plant photograph.
    Bitmap photo = null;
    String cameraImagePath =
            FormHelper.getValueFromFirst(formResult, formValuesAsBundle,
                    "Camera");
    // Only the first camera value is used. The plant photo is tried only when there is no camera
    // value, and a null photo leaves any earlier thumbnail in place.
    if (cameraImagePath != null) {
      photo = CameraHelper.loadScaledBitmap(new File(cameraImagePath), 96);
    } else if (plant != null) {
      String id = PlantHelper.getPhotoId(mContext, plant);
      photo = new PlantPhotos(mContext).get(id).getBitmap();
    }
    if (photo != null) {
      setThumbnail(photo);
    }

    // Set the map location.
    String mapJson =
            FormHelper.getValueFromFirst(formResult, formValuesAsBundle,
                    "Map");
    // Malformed map JSON is rethrown unchecked. Without a map value the location stays as it was.
    if (mapJson != null) {
      LatLng location;
      float accuracy;
      try {
        location = FormItemMap.getLocation(mapJson);
        accuracy = FormItemMap.getAccuracy(mapJson);
      } catch (JSONException exception) {
        Log.e(TAG, exception.toString(), exception);
        throw new RuntimeException(exception); // programmer error
      }
      setLocation(location, accuracy);
    }

    // Update the form item values for those that have versions in the observation object.
    try {
      // Written last so the record carries the final timestamp and location. The taxon is unknown
      // when no plant was chosen.
      mFormItemValues.put("date", getTimestamp());
      mFormItemValues.put("timestamp", getPosixTimestamp());
      mFormItemValues.put("taxon", (plant == null) ? "unknown" : plant);
      mFormItemValues.put("user", EvbeviaUserUtil.getUsername(mContext));
      mFormItemValues.put("orgid", EvbeviaUserUtil.getOrganizationId(mContext));
      mFormItemValues.put("projid", EvbeviaUserUtil.getProjectId(mContext));
      LatLng latLng = getLocation();
      mFormItemValues.put("lat", latLng != null ? latLng.latitude : 0.0);
      mFormItemValues.put("lng", latLng != null ? latLng.longitude : 0.0);
      mFormItemValues.put("accuracy", getAccuracy());
    } catch (JSONException exception) {
      throw new RuntimeException(exception); // programmer error
    }

    return this;
  }

  public static Observation createObservationFromRecordJSON(Context context,
                                                            String formId,
                                                            JSONObject jsonObject)
          throws JSONException {
    // The record itself becomes the form item values, so every server field stays readable by key;
    // the map and day items are added on top.
    Observation observation = new Observation(context);

    // Set the form. If the json has the record, use that; if not, use the value given.
    observation.setFormId(jsonObject.optString("form_id", formId));

    // Store the original JSON.
    observation.setFormItemValuesFromJson(jsonObject.toString());

    // Grab the plant commonName and popup title details.
    String plantName = jsonObject.optString("plant", null);
    // Reads the plant key of the record, not the Plant form item used by setFromFormResult.
    if (plantName != null) {
      String plantCommonName = PlantHelper.getCommonName(context, plantName);
      observation.setTitle("<i>" + plantName + "</i>");
      observation.setSummary(plantCommonName);
    } else {
      observation.setTitle("<i>" + context.getString(R.string.observation_title_empty) + "</i>");
      observation.setSummary(context.getString(R.string.observation_summary_empty));
    }

    // Acquire a best-guess thumbnail from the plant photo store.
    byte[] plantPhotoBytes;
    Bitmap plantPhotoBitmap;
    if (plantName != null) {
      String photoId = PlantHelper.getPhotoId(context, plantName);
      PlantPhotos.PlantPhoto plantPhoto = new PlantPhotos(context).get(photoId);
      plantPhotoBytes = plantPhoto.getBytes();
      plantPhotoBitmap = plantPhoto.getBitmap();
      // The raw photo bytes are stored first. setThumbnail then replaces them with a re-encoded
      // copy of at most 96 by 96, or with null if the bitmap is null.
      observation.setThumbnailBytes(plantPhotoBytes);
      observation.setThumbnail(plantPhotoBitmap);
    }

    // Store the location details.
    double latitude = jsonObject.optDouble("latitude", 0);
    // Missing coordinates default to 0, so a record without a location still gets a LatLng at 0,0
    // rather than null.
    double longitude = jsonObject.optDouble("longitude", 0);
    double accuracy = jsonObject.optDouble("accuracy", 0);
    observation.setLocation(new LatLng(latitude, longitude), accuracy);

    // Grab the formatted geometry details.
    JSONObject mapItem;
    JSONArray geometries = null;
    // A geometries array is used as is, and a single geometry object is wrapped in a one-element
    // array. The map item therefore carries an array whenever either key is present.
    if (jsonObject.has("geometries")) {
      geometries = jsonObject.getJSONArray("geometries");
    } else if (jsonObject.has("geometry")) {
      geometries = new JSONArray();
      geometries.put(jsonObject.getJSONObject("geometry"));
    }
    JSONObject location = new JSONObject();
    location.put("lat", latitude);
    location.put("lng", longitude);
    location.put("accuracy", accuracy);
    mapItem = new JSONObject();
    mapItem.put("location", location);
    if (geometries != null) {
      mapItem.put("geometries", geometries);
    }
    // Stored as JSON text under the map key: a location object with lat, lng and accuracy, plus
    // the geometries when present.
    observation.setFormItemValue("map", mapItem.toString());

    // Process the date.
    String dateFormat = "yyyy-MM-dd";
    // A missing date falls back to the epoch day.
    String dateText = jsonObject.optString("date", "1970-01-01");
    observation.setTimestamp(dateText);
    try {
      // Parsing uses the full date-and-time pattern. A full timestamp is cut down to its GMT date
      // for day, while date-only text fails to parse and is stored in day unchanged.
      Date date = observation.mDateFormat.parse(dateText);
      SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      observation.setFormItemValue("day", sdf.format(date));
    } catch (ParseException e) {
      observation.setFormItemValue("day", dateText);
    }
    return observation;
  }
}
