/*
 * Root form item that inflates the root layout and adds no behavior of its own.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;

import org.evbevia.observerpro.R;

/**
 * Form tag.
 */
public class FormItemForm extends FormItem {

    public FormItemForm(final Context pContext) {
        super(pContext, R.layout.form_root);
    }
}
