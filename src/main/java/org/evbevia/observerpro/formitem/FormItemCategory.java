/*
 * Shows a category header whose form container can be collapsed. The expanded state is held only
 * in the toggle button's drawable level (1 expanded, 0 collapsed), and setExpanded sets that level
 * and the container visibility together. It starts expanded; expandable="true" shows the toggle
 * button, and expanded="false" collapses the container even when no button is shown.
 */
package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.evbevia.observerpro.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Category form item with an optionally expandable form container.
 */
public class FormItemCategory extends FormItem {

    final ImageView mExpanded;
    final View mFormContainer;

    public FormItemCategory(Context pContext) {
        super(pContext, R.layout.form_category);

        // look up the expansion button and the form container
        mExpanded = getView().findViewById(R.id.expanded);
        mFormContainer = getView().findViewById(R.id.form_container);

        // expanded by default
        setExpanded(true);
    }

    @Override
    public void parse(XmlPullParser xmlPullParser) throws XmlPullParserException {
        // expandable="true" shows the expansion button, which toggles the container
        if ("true".equalsIgnoreCase(xmlPullParser.getAttributeValue(null, "expandable"))) {
            mExpanded.setVisibility(View.VISIBLE);
            mExpanded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    setExpanded(!getExpanded());
                }
            });
        }

        if ("false".equalsIgnoreCase(xmlPullParser.getAttributeValue(null, "expanded"))) {
            setExpanded(false);
        }

        super.parse(xmlPullParser);
    }

    private boolean getExpanded() {
        // Requires a drawable that keeps its level, e.g. a level-list, since the state has no
        // other store.
        return mExpanded.getDrawable().getLevel() == 1;
    }

    private void setExpanded(boolean expanded) {
        mExpanded.getDrawable().setLevel(expanded ? 1 : 0);
        mFormContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
