/*
 * Boolean form item whose value is the string "true" or "false", shown in a checkbox that flips
 * whenever the whole row is pressed.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import org.evbevia.observerpro.R;

public class FormItemCheckBox extends FormItem {

    private final CheckBox mCheckBox;

    public FormItemCheckBox(Context pContext) {
        super(pContext, R.layout.form_checkbox);
        mCheckBox = getView().findViewById(R.id.checkbox);

        // toggle the checkbox when the whole form item is pressed
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mCheckBox.toggle();
                // The checkbox is toggled first so the new state becomes the value; setValue then
                // sets the checkbox to that same state and updates the dependent items.
                setValue(Boolean.toString(mCheckBox.isChecked()));
            }
        });
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Matching ignores case and treats null as false, e.g. "TRUE" checks the box; any other
        // string throws after the base class has already stored it.
        if (value == null || value.equalsIgnoreCase("false")) {
            mCheckBox.setChecked(false);
        } else if (value.equalsIgnoreCase("true")) {
            mCheckBox.setChecked(true);
        } else {
            throw new IllegalArgumentException("bad value '" + value + "'");
        }
        // Runs after each value change, including the initial setValue(null).
        updateDependents();
    }

    @Override
    public String getDisplayValue() {
        // Only "true", in any case, shows "yes"; null and "false" show "no".
        return "true".equalsIgnoreCase(getValue()) ? DISPLAY_VALUE_TRUE : DISPLAY_VALUE_FALSE;
    }

    @Override
    public boolean getEnabled(boolean allowDependencies) {
        // With allowDependencies, the item also has to be checked to count as enabled; without
        // it, the checkbox state is ignored.
        return super.getEnabled(allowDependencies) && (allowDependencies ? mCheckBox.isChecked() : true);
    }

    private static final String DISPLAY_VALUE_TRUE = "yes";
    private static final String DISPLAY_VALUE_FALSE = "no";
}
