/*
 * Keeps a nested form's answers as a JSON array of id/value objects and shows them through a
 * format template. The constructor registers this item with the activity's FormHelper under a
 * newly allocated request code. A click opens the sub-form with the current values, and FormHelper
 * reports back through onFormComplete or onFormError. onFormComplete serialises the returned
 * bundle to JSON and passes it to setValue, which parses it back into mSubFormValues before
 * storing the string. parse or overrideSubFormParse must set the form id before any click.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.modules.FormHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormItemSubForm extends FormItem implements FormHelper.FormListener {
	private static final String TAG = FormItemSubForm.class.getSimpleName();

	private final Context mContext;
	/**
	 * Id-to-value pairs parsed from the stored JSON; they are passed to show as the sub-form's
	 * initial values and read by getDisplayValue.
	 */
	private final Bundle mSubFormValues = new Bundle();
	private final FormHelper mFormHelper;
	private String mFormId;
	private String mFormat;
	private boolean mWritable = true;

	public FormItemSubForm(final Context context) {
		super(context, R.layout.form_subform);
		mContext = context;
		BaseActivity tmpActivity = null;
		int tmpRequestCode = 0;
		// Only a BaseActivity context supplies a FormHelper; any other context leaves the helper
		// null and the request code 0, and a click then throws.
		if (context instanceof BaseActivity) {
			tmpActivity = (BaseActivity) context;
			mFormHelper = tmpActivity.getFormHelper();
			tmpRequestCode = mFormHelper.allocRequestCode();
		} else {
			mFormHelper = null;
		}
		if (mFormHelper != null) {
			mFormHelper.setFormListener(tmpRequestCode, this);
		}
		final int requestCode = tmpRequestCode;
		final BaseActivity baseActivity = tmpActivity;

		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mFormHelper == null) {
					throw new IllegalStateException("missing form helper");
				}
				mFormHelper.show(requestCode, baseActivity, -1L, mFormId, mSubFormValues, mWritable);
			}
		});
	}

	@Override
	public void parse(XmlPullParser parser) throws XmlPullParserException {
		// A mock element may parse without a FormHelper, for example when built outside a
		// BaseActivity.
		final boolean mock = "true".equalsIgnoreCase(parser.getAttributeValue(null, "mock"));
		if (mFormHelper == null && !mock) {
			throw new IllegalStateException("must either be mock or use a BaseActivity context");
		}

		mFormId = parser.getAttributeValue(null, "formId");
		if (mFormId == null) {
			throw new XmlPullParserException("missing required attribute 'formId'");
		}
		// The id must resolve to form XML now, so a bad id fails at parse time rather than on
		// click.
		if (FormHelper.getFormXML(mContext, mFormId) == null) {
			throw new XmlPullParserException("missing formId '" + mFormId + "'");
		}
		mFormat = parser.getAttributeValue(null, "format");
		// Although the field starts true, a missing writable attribute sets it false here.
		mWritable = "true".equalsIgnoreCase(parser.getAttributeValue(null, "writable"));

		super.parse(parser);
	}

	/**
	 * Sets the same fields as parse without any XML. It skips the mock check and throws a
	 * RuntimeException for an unknown id.
	 */
	public void overrideSubFormParse(String id, String format, boolean writable) {
		mFormId = id;
		if (FormHelper.getFormXML(mContext, mFormId) == null) {
			throw new RuntimeException("missing formId '" + mFormId + "'");
		}
		mFormat = format;
		mWritable = writable;
	}

	@Override
	public void setValue(String value) {
		// Clearing first drops keys left from the previous value. For example,
		// [{"id":"a","value":"1"}] yields a=1, an entry without "value" stores null, and malformed
		// JSON throws.
		mSubFormValues.clear();
		if (value != null) {
			try {
				JSONArray entries = new JSONArray(value);
				for (int i = 0; i < entries.length(); ++i) {
					JSONObject entry = entries.getJSONObject(i);
					String id = entry.getString("id");
					String entryValue = entry.optString("value", null);
					mSubFormValues.putString(id, entryValue);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
				throw new RuntimeException(e);
			}
		}
		super.setValue(value);
	}

	@Override
	public String getDisplayValue() {
		final String format = mFormat;
		if (format == null) {
			Log.d(TAG, "getDisplayValue: NULL FORMAT");
			// With no format there is nothing to show, so the display value is null.
			return null;
		}
		String displayValue = format;
		// Replaces every "$key" found in the format; with name=x and age=3, "$name ($age)" becomes
		// "x (3)", and null values become empty text.
		for (String key : mSubFormValues.keySet()) {
			final String placeholder = "$" + key;
			if (displayValue.contains(placeholder)) {
				String replacement = mSubFormValues.getString(key);
				if (replacement == null) {
					replacement = "";
				}
				displayValue = displayValue.replace(placeholder, replacement);
			}
		}
		Log.d(TAG, "getDisplayValue: '" + displayValue + "' using format '" + format + "'");
		return displayValue;
	}

	@Override
	public void onFormComplete(long id, String formId, Bundle args, Bundle values) {
		Log.d(TAG, "onFormComplete");
		JSONArray entries = new JSONArray();
		for (String itemId : values.keySet()) {
			String itemValue = values.getString(itemId);
			// Ids with null values are left out of the JSON, so they are also absent from the
			// bundle after setValue.
			if (itemValue == null) {
				continue;
			}
			JSONObject entry = new JSONObject();
			try {
				entry.put("id", itemId);
				entry.put("value", itemValue);
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
				throw new RuntimeException(e);
			}
			entries.put(entry);
		}
		String value = entries.toString();
		// Goes through setValue so that mSubFormValues and the stored string stay in step.
		setValue(value);
	}

	@Override
	public void onFormError(long id, String message) {
		Log.w(TAG, "onFormError: " + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message).show();
	}
}
