/*
 * Holds a timestamp stored as GMT text in the form "yyyy-MM-dd HH:mm:ss" and shows it with a
 * configurable pattern and time zone. parse builds both formatters and then defaults an empty
 * value to the current time; getDisplayValue parses the stored text and reformats it.
 * getDisplayValue needs parse to have run, since both formatters are null until then.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.evbevia.observerpro.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormItemTimestamp extends FormItem {
	private static final String TAG = FormItemTimestamp.class.getSimpleName();
	public static final String SQLITE_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String ISO_8601_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

	private SimpleDateFormat mValueFormat, mDisplayFormat;

	public FormItemTimestamp(final Context context) {
		super(context, R.layout.form_timestamp);
		// Not clickable, so the user cannot edit the value.
		getView().setClickable(false);
	}

	@Override
	public void parse(XmlPullParser parser) throws XmlPullParserException {
		// For storing time we use a middle ground of "sqlite" since it's easy to use
		mValueFormat = new SimpleDateFormat(SQLITE_TIMESTAMP_FORMAT);
		// Storing in GMT makes the text independent of the device zone; a stored 12:00:00 is
		// displayed as 14:00:00 in a zone two hours ahead.
		mValueFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		// For displaying we can have any format, and default to ISO-8601
		String displayFormat = parser.getAttributeValue(null, "displayFormat");
		String displayTimeZone = parser.getAttributeValue(null, "displayTimezone");

		mDisplayFormat = new SimpleDateFormat(displayFormat == null ? ISO_8601_TIMESTAMP_FORMAT : displayFormat);
		// An unrecognised zone id makes TimeZone.getTimeZone fall back to GMT.
		mDisplayFormat.setTimeZone(displayTimeZone == null? TimeZone.getDefault() : TimeZone.getTimeZone(displayTimeZone));

		super.parse(parser);

		// Runs after super.parse, so a value given in the XML is kept, and only a null or empty
		// value is replaced.
		if (getValue() == null || getValue().isEmpty()) {
			// Set value to current time
			Date date = new Date();
			setValue(mValueFormat.format(date));
		}
	}

	@Override
	public String getDisplayValue() {
		final String value = getValue();
		if (value == null) {
			return null;
		}
		Date date;
		try {
			date = mValueFormat.parse(value);
		} catch (ParseException e) {
			Log.e(TAG, e.toString(), e);
			// Text that does not match the storage pattern is shown as the exception message
			// instead of a time.
			return e.toString();
		}
		return mDisplayFormat.format(date);
	}
}
