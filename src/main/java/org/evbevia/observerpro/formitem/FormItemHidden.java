package org.evbevia.observerpro.formitem;

import android.content.Context;

/**
 * Hidden tag, a form item without a layout.
 */
public class FormItemHidden extends FormItem {

    public FormItemHidden(final Context pContext) {
        // 0 is never a valid resource id, so this item has no layout.
        super(pContext, 0);
    }
}
