package org.evbevia.observerpro.formitem;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.evbevia.observerpro.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract base class for a FormItem.
 */
public abstract class FormItem {
    /**
     * About 16/9, so a 1920-pixel-wide view gets a height of 1080 under enforceAspectRatio.
     */
    public static final float DEFAULT_ASPECT_RATIO = 16f / 9f;

    private static final String TAG = FormItem.class.getSimpleName();

    /**
     * Items whose enabled state follows this item. Duplicates are not checked, so adding a peer
     * twice updates it twice.
     */
    private final List<FormItem> mDependents = new LinkedList<FormItem>();
    private String mEmptySummary = null;
    private String mSummaryFormatString = null;
    private String mDependencyMustBeValue = null;
    private String mXmlTag = null;
    private String mValue = null;
    private boolean mIsSticky = false;
    private boolean mIsRequired = false;
    private boolean mIsVisible = true;
    private boolean mEnabled = true;
    /**
     * Stays 0 until the first setValue call.
     */
    private long mSetTime = 0;
    private final List<Runnable> mOnSetListeners = new ArrayList<Runnable>();

    private final Context mContext;
    private final View mView;
    private final TextView mTitle;
    private final TextView mSummary;

    /**
     * Constructor.
     * @param context The applications context
     * @param layoutResId The layout to inflate for the view (or 0 for no view)
     */
    protected FormItem(Context context, int layoutResId) {
        mContext = context;
        if (layoutResId != 0) {
            // Inflated without a parent, so the view has no LayoutParams until a container adds
            // it.
            mView = LayoutInflater.from(context).inflate(layoutResId, null);
            if (mView == null) {
                throw new IllegalArgumentException("FormItem: no such layout");
            }

            // Either view may be null if the layout lacks that id. Every accessor checks for null
            // before use.
            mTitle = mView.findViewById(R.id.title);
            mSummary = mView.findViewById(R.id.summary);
        } else {
            mView = null;
            mTitle = null;
            mSummary = null;
        }
    }

    /**
     * Returns the View of the form item.
     * @return The View of the form item.
     */
    public final View getView() {
        return mView;
    }

    /**
     * Returns the header text displayed above the form item.
     * @return The header text displayed above the form item
     */
    public final String getTitle() {
        if (mTitle == null) {
            return null;
        }

        CharSequence text = mTitle.getText();
        if (text == null) {
            return null;
        }

        return text.toString();
    }

    public final void overrideTitle(String title) {
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Returns the current text from the form item summary display.
     * @return The summary text
     */
    public final String getSummary() {
        if (mSummary == null) {
            return null;
        }

        CharSequence text = mSummary.getText();
        if (text == null) {
            return null;
        }

        return text.toString();
    }

    /**
     * Overrides the form item summary as specified in the form XML.
     * @param summary Summary format string (or null)
     * @param emptySummary Summary if form item value is empty/missing (or null)
     */
    public final void overrideSummary(String summary,
                                      String emptySummary) {

        // A null format falls back to the default string resource. A null emptySummary means empty
        // values are also run through the format.
        mSummaryFormatString = summary != null ? summary : mContext.getString(
                R.string.formitem_default_summary);
        mEmptySummary = emptySummary;
    }

    /**
     * Determines if the value of this form item is sticky across observations.
     * @return True if the form item value is sticky, else false
     */
    public final boolean getIsSticky() {
        return mIsSticky;
    }

    /**
     * Determines if the user must provide a value for this form item.
     * @return True if a value is required, else false
     */
    public final boolean getIsRequired() {
        return mIsRequired;
    }

    /**
     * Determines if the form item is initially visible to the user.
     * @return True if the form item is visible, else false
     */
    public final boolean getIsVisible() {
        return mIsVisible;
    }

    /**
     * Parses the form item from XML.
     * @param parser The XML parser
     */
    public void parse(XmlPullParser parser) throws XmlPullParserException {
        // Order matters: the title, summary formats and required flag are set before the final
        // setValue, so the first summary already uses them.
        mXmlTag = parser.getName();

        if (mTitle != null) {
            String title = parser.getAttributeValue(null, "title");
            if (title == null) {
                title = mContext.getString(R.string.formitem_default_title);
            }
            mTitle.setText(title);
        }

        if (mSummary != null) {
            String summary = parser.getAttributeValue(null, "summary");
            mSummaryFormatString =
                    summary != null ? summary : mContext.getString(R.string.formitem_default_summary);
            mEmptySummary = parser.getAttributeValue(null, "emptySummary");
        }

        // Only "true", in any case, turns these flags on; absent or any other text means false.
        // Visibility is the opposite: absent means visible.
        mIsSticky = "true".equalsIgnoreCase(parser.getAttributeValue(null, "sticky"));
        mIsRequired = "true".equalsIgnoreCase(parser.getAttributeValue(null, "required"));
        String visible = parser.getAttributeValue(null, "visible");
        mIsVisible = visible == null || "true".equalsIgnoreCase(visible);

        // A missing value attribute still calls setValue(null), so the summary, set time,
        // dependents and listeners are all updated.
        setValue(parser.getAttributeValue(null, "value"));
    }

    /**
     * Returns the XML tag from which this instance was parsed.
     * @return the XML tag (or null)
     */
    public final String getXmlTag() {
        return mXmlTag;
    }

    /**
     * Called when setup of the form item is complete.
     * @param saved Setup flag passed by the caller
     */
    public void setupComplete(boolean saved) {
    }

    /**
     * Called when pending changes are committed.
     */
    public void onCommit() {
    }

    /**
     * Called when pending changes are cancelled.
     */
    public void onCancel() {
    }

    /**
     * Sets the value of the form item.
     * @param value The form item value (or null)
     */
    public void setValue(String value) {
        mValue = value;

        if (mSummary != null) {
          String summary;
          // The empty summary applies to both null and "", but only when one was given. Otherwise
          // getDisplayValue is formatted, even when it is null.
          if ((value == null || value.length() == 0) && mEmptySummary != null) {
            summary = mEmptySummary;
          } else {
            // If no format was ever set, the summary is blank.
            summary = mSummaryFormatString != null ? String.format(mSummaryFormatString, getDisplayValue()) : "";
          }

            // The required marker is added only for null, not for an empty string.
            if (mIsRequired && value == null) {
                summary += " *";
            }

            // The summary is parsed as HTML, so format strings and empty summaries may carry
            // markup.
            mSummary.setText(HtmlCompat.fromHtml(summary, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        // Uptime does not advance in deep sleep and resets on reboot, so it is only useful for
        // comparing set times within one boot.
        mSetTime = SystemClock.uptimeMillis();

        // Dependents are updated before listeners run, so listeners see the dependents' new
        // enabled state.
        updateDependents();

        for (Runnable listener : mOnSetListeners) {
            listener.run();
        }
    }

    /**
     * Returns the current form item value.
     * @return The form item value (or null)
     */
    public final String getValue() {
        return mValue;
    }

    /**
     * Returns the form item value as a displayable string.
     * @return The form item value (or null)
     */
    public String getDisplayValue() {
        return mValue;
    }

    /**
     * Returns the time that {@link #setValue} was last called.
     * @return {@link android.os.SystemClock#uptimeMillis()} at last {@link #setValue} (or 0)
     */
    public final long getSetTime() {
        return mSetTime;
    }

    /**
     * Add a callback for when {@link #setValue} is called.
     * @param listener Listener to be invoked
     */
    public final void addOnSetListener(Runnable listener) {
        mOnSetListeners.add(listener);
    }

    /**
     * Removes an "on set" callback previously added with {@link #addOnSetListener}.
     * @param listener Listener to be removed
     */
    public final void removeOnSetListener(Runnable listener) {
        mOnSetListeners.remove(listener);
    }

    /**
     * Enables or disables the form item view.
     * @param value True to enable, else false to disable
     */
    public final void setEnabled(boolean value) {
        mEnabled = value;

        // An item without a view (layout id 0) only keeps the state.
        View view = getView();
        if (view != null) {
            view.setEnabled(value);
            // Disabled items are dimmed to 40% opacity.
            view.setAlpha(value ? 1.0f : 0.4f);
        }

        // Cascades, so a chain of dependents follows the first item's state.
        updateDependents();
    }

    /**
     * Determines if the form item view is enabled.
     * @return True if the form item view is enabled, else false
     */
    public boolean getEnabled(boolean allowDependencies) {
        // allowDependencies is unused here; subclasses can override.
        return mEnabled;
    }

    /**
     * Adds a dependent form item.
     * @param peer The dependent form item
     */
    public final void addDependent(FormItem peer) {
        // Null and self are rejected. The peer is synced to this item's state as soon as it is
        // added.
        if (peer != null && peer != this) {
            mDependents.add(peer);
            peer.setEnabled(getEnabled(true));
        } else {
            throw new IllegalArgumentException("bad peer");
        }
    }

    /**
     * Updates enabled state of dependent form items.
     */
    public final void updateDependents() {
        boolean sourceEnabled = getEnabled(true);
        String sourceValue = getValue();

        for (FormItem child : mDependents) {
            // A disabled source always disables the child. An enabled source with a pattern
            // enables the child only on a full-string regex match: "yes|no" matches "yes" but not
            // "yes!". A null value never matches.
            if (sourceEnabled && child.mDependencyMustBeValue != null) {
                boolean match = sourceValue != null && sourceValue.matches(child.mDependencyMustBeValue);
                child.setEnabled(match);
            } else {
                child.setEnabled(sourceEnabled);
            }
        }
    }

    /**
     * Requires that the source form item value match a pattern for this dependent item to be enabled.
     * @param value Regular expression the source value must match
     */
    public final void setDependencyMustBeValue(String value) {
        mDependencyMustBeValue = value;
    }

    /**
     * Enforces a specific aspect ratio for a view (width:height).
     * @param view The view
     * @param aspectRatio The width to height ratio
     */
    public static void enforceAspectRatio(final View view, final float aspectRatio) {
        // Accepts ratios from 0.1 to 10 inclusive.
        if (aspectRatio < 0.1f || aspectRatio > 10.0f) {
            throw new IllegalArgumentException(String.format("bad aspect ratio '%.1f'", aspectRatio));
        }

        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = view.getWidth();
                // Width is 0 before the first layout pass; wait for a later callback.
                if (width <= 0)
                    return;

                // Truncated, so width 1080 at 16/9 gives 607.5, which becomes 607.
                int newHeight = (int) (width / aspectRatio);
                int oldHeight = view.getHeight();
                // Only request layout on a real change. Requesting layout on every global-layout
                // callback would trigger passes without end.
                if (oldHeight != newHeight) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        params.height = newHeight;
                        view.requestLayout();
                    }
                }
            }
        };

        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto != null)
          vto.addOnGlobalLayoutListener(listener);

        // Covers a view that is already laid out. The listener is never removed, so it reapplies
        // the ratio on every layout.
        listener.onGlobalLayout();
    }
}
