/*
 * Turns a spinner element's attributes and nested item children into a list of value/display
 * pairs, and appends an "other" entry when that option is on. Tapping the view opens a dialog of
 * the display strings. Picking an ordinary entry stores its value, while picking the other entry
 * opens a free-text editor from FormItemEditText, and the text it returns becomes the value.
 * getDisplayValue maps a stored value back to its display text. parse must run first, or the
 * dialog has no entries.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.evbevia.observerpro.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormItemSpinner extends FormItem {
	private static final String TAG = FormItemSpinner.class.getSimpleName();

	private final Context mContext;
	private final List<SpinnerItem> mSpinnerItems = new ArrayList<>();
	/**
	 * These four are set from attributes in parse and only configure the free-text editor that
	 * opens for the other entry.
	 */
	private boolean mOther = false;
	private int mOtherType = InputType.TYPE_NULL;
	private String mOtherHint = null;
	private int mOtherMaxLength = 0;

	/**
	 * Sentinel value for the appended other entry; an item whose value attribute equals this
	 * string also opens the editor.
	 */
	private static final String OTHER_VALUE = "__other__";

	public FormItemSpinner(final Context context) {
		super(context, R.layout.form_spinner);
		mContext = context;

		getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "onClick");
				// Strings are built in list order, so the dialog's "which" index maps straight
				// back to mSpinnerItems.
				CharSequence[] displayStrings = new CharSequence[mSpinnerItems.size()];
				for (int i = 0; i < mSpinnerItems.size(); ++i) {
					displayStrings[i] = mSpinnerItems.get(i).mDisplayValue;
				}
				new AlertDialog.Builder(context).setTitle(getTitle())
						.setItems(displayStrings, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SpinnerItem spinnerItem = mSpinnerItems.get(which);
								if (OTHER_VALUE.equals(spinnerItem.mValue)) {
									// The editor is prefilled with the current value, so typed
									// text can be revised later.
									FormItemEditText.doEditText(context, getTitle(), getValue(), mOtherHint,
											mOtherType, mOtherMaxLength, new FormItemEditText.EditTextListener() {
												@Override
												public void onEditTextResult(String value) {
													setValue(value);
												}
											});
								} else {
									setValue(spinnerItem.mValue);
								}
							}
						}).show();
			}
		});
	}

	@Override
	public void parse(XmlPullParser parser) throws XmlPullParserException {
		// Only the text "true", in any case, turns the other entry on; a missing attribute leaves
		// it off.
		mOther = "true".equalsIgnoreCase(parser.getAttributeValue(null, "other"));
		mOtherHint = parser.getAttributeValue(null, "otherHint");
		mOtherMaxLength = FormItemEditText.parseMaxLength(parser.getAttributeValue(null, "otherMaxLength"));
		mOtherType = FormItemEditText.parseInputType(parser.getAttributeValue(null, "otherType"));

		super.parse(parser);

		// Now that the title and other data is all set, fill in the elements
		final String tag = parser.getName();
		// Reads events until the end tag carrying this element's own name, or the end of the
		// document; item end tags have a different name, so they are skipped.
		try {
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (event == XmlPullParser.END_TAG && parser.getName().equals(tag)) {
					break;
				}
				if (event == XmlPullParser.START_TAG) {
					// Any nested start tag that is not item aborts the whole parse.
					if (!"item".equalsIgnoreCase(parser.getName())) {
						throw new XmlPullParserException("only item tags may be nested inside spinner");
					}
					String value = parser.getAttributeValue(null, "value");
					if (value == null) {
						throw new XmlPullParserException("missing value attribute");
					}
					String displayValue = parser.getAttributeValue(null, "displayValue");
					// Display text falls back to the value, so an item with value "y" and no
					// displayValue shows "y".
					if (displayValue == null) {
						displayValue = value;
					}
					mSpinnerItems.add(new SpinnerItem(value, displayValue));
				}
			}
		} catch (IOException e) {
			// Wraps the IOException so that callers only need to handle XmlPullParserException.
			throw new XmlPullParserException(e.toString(), parser, e);
		}

		if (mOther) {
			// Added after every parsed item, so the other entry is always last in the dialog.
			mSpinnerItems.add(new SpinnerItem(OTHER_VALUE, mContext.getString(R.string.formitem_spinner_other)));
		}

		// Runs the current value through setValue again now that the item list, which
		// getDisplayValue reads, is filled.
		setValue(getValue());
	}

	@Override
	public String getDisplayValue() {
		// Linear search; a value with no match, such as text typed in the other editor, is
		// returned unchanged, and a null value returns null.
		String value = getValue();
		for (SpinnerItem item : mSpinnerItems) {
			if (item.mValue.equals(value)) {
				value = item.mDisplayValue;
				break;
			}
		}
		return value;
	}

	private static class SpinnerItem {
		public final String mValue;
		public final String mDisplayValue;

		public SpinnerItem(String value, String displayValue) {
			mValue = value;
			mDisplayValue = displayValue;
		}
	}
}
