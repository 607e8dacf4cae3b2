/*
 * Text form item edited in a dialog. Pressing the row calls doEditText with the current value and
 * with the hint, input type and length limit read in parse. The entered text comes back through
 * EditTextListener into setValue. doEditText and the two attribute parsers are public and static,
 * so they work without an instance.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.evbevia.observerpro.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Native {@link android.widget.EditText} field.
 */
public class FormItemEditText extends FormItem {

    /**
     * Length limit when maxLength is absent, e.g. at most 1000 characters.
     */
    private static final int DEFAULT_MAX_LENGTH = 1000;

    private String mHint;
    private int mInputType;
    private int mMaxLength;

    /**
     * Defaults until parse runs; input type TYPE_NULL is only a placeholder until parse supplies
     * a real one.
     */
    public FormItemEditText(final Context pContext) {
        super(pContext, R.layout.form_edittext);
        mHint = null;
        mInputType = InputType.TYPE_NULL;
        mMaxLength = DEFAULT_MAX_LENGTH;

        // when the form item is pressed, edit the value in a dialog
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Uses the fields as parse left them; before parse this is TYPE_NULL with no hint.
                FormItemEditText.doEditText(pContext, getTitle(), getValue(), mHint, mInputType, mMaxLength,
                        new EditTextListener() {
                            @Override
                            public void onEditTextResult(String value) {
                                setValue(value);
                            }
                        });
            }
        });
    }

    public static void doEditText(final Context context, final String title, final String value, final String hint,
                                  final int inputType, final int maxLength, final EditTextListener pListener) {
        // Inflated without a parent because the dialog supplies the container.
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.form_edittext_dialog, null, false);
        if (dialogView == null) throw new IllegalStateException("missing edittext dialog");
        final EditText editText = dialogView.findViewById(R.id.edittext);
        if (editText == null) throw new IllegalStateException("missing edittext");
        editText.setHint(hint);
        editText.setText(value);
        editText.setInputType(inputType);
        // Replaces any filters from the layout with a single LengthFilter. The text is set before
        // the filter, so an existing value longer than the limit is not cut; only later edits are
        // limited.
        final InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filters);
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pListener.onEditTextResult(editText.getText().toString());
                    }
                })
                .show();
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open after show so typing can start without another tap.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // enter or the done action also confirms the dialog
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Enter key or the Done action closes the dialog and reports the text, as OK
                // does. Returning false leaves the event to the default handling.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    alertDialog.dismiss();
                    pListener.onEditTextResult(editText.getText().toString());
                }
                return false;
            }
        });
    }

    public interface EditTextListener {
        void onEditTextResult(String result);
    }

    public static int parseInputType(String type) throws XmlPullParserException {
        // map the type attribute to an android input type
        if (type == null || "text".equalsIgnoreCase(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if ("number".equalsIgnoreCase(type)) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else if ("email".equalsIgnoreCase(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if ("password".equalsIgnoreCase(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else {
            throw new XmlPullParserException("unknown type '" + type + "'");
        }
    }

    public static int parseMaxLength(final String maxLength) {
        // A non-numeric value throws NumberFormatException.
        return maxLength == null ? DEFAULT_MAX_LENGTH : Integer.parseInt(maxLength);
    }

    @Override
    public void parse(XmlPullParser xmlPullParser) throws XmlPullParserException {
        // A missing hint stays null, so the dialog shows no hint.
        mHint = xmlPullParser.getAttributeValue(null, "hint");
        mMaxLength = parseMaxLength(xmlPullParser.getAttributeValue(null, "maxLength"));
        mInputType = parseInputType(xmlPullParser.getAttributeValue(null, "type"));
        super.parse(xmlPullParser);
    }
}
