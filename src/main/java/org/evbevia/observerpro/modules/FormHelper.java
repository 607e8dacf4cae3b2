/*
 * Shows forms described in XML inside a separate activity and hands the edited values back through
 * listeners chosen by request code. A caller gets a code from allocRequestCode, registers a
 * FormListener for it with setFormListener, and then calls show, which starts FormActivity for a
 * result. The host activity must pass its own result callback on to onActivityResult, which finds
 * the listener and calls onFormComplete or onFormError. FormActivity loads the XML with getFormXML
 * and builds views and named items with parse. It then applies sticky preference values and, on
 * top of those, the caller's initial values, and returns item types and values as two Bundles
 * keyed by item id. getValueFromFirst and getAllValues read those returned Bundles by XML tag
 * name.
 */
package org.evbevia.observerpro.modules;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.formitem.FormItem;
import org.evbevia.observerpro.formitem.FormItemEditText;
import org.evbevia.observerpro.formitem.FormItemMap;
import org.evbevia.observerpro.formitem.FormItemSubForm;
import org.evbevia.observerpro.interfaces.IOnActivityResultListener;
import org.evbevia.observerpro.util.FileUtil;
import org.evbevia.observerpro.util.GeoJsonMapOverlay;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shows data-driven forms and delivers their results to registered listeners.
 * Like a base class but requires no inheritance.
 */
public class FormHelper implements IOnActivityResultListener {

    /**
     * Besides logging, TAG names the SharedPreferences file that holds sticky values and is passed
     * to FileUtil.getStorageDir for stored forms, so changing it means earlier sticky values are
     * no longer found.
     */
    private static final String TAG = FormHelper.class.getSimpleName();
    /**
     * Key in the initial-values Bundle whose string must hold a JSON object; when it is present,
     * FormActivity shows it as a sub form at the top and copies it into the returned values.
     */
    public static final String LINKED_OBSERVATION_VALUE = "linkedObservation";
    /**
     * Form id that the linked-observation sub form is told to parse with.
     */
    public static final String PROJECT_OBSERVATION_FORM = "projectObservation";
    /**
     * Key in the initial-values Bundle whose string is shown in an edit-text item above the form
     * items; that item is not one of the named items, so its value is not returned.
     */
    public static final String RECORD_NUMBER = "recordNumber";

    /**
     * FormActivity passes these to setResult. onActivityResult treats CANCEL, or a null data
     * intent, as a cancel and anything else as a result to deliver, so NORMAL also carries error
     * results.
     */
    private static final int FORM_ACTIVITY_RESULT_CODE_NORMAL = 1;
    private static final int FORM_ACTIVITY_RESULT_CODE_CANCEL = 2;

    /**
     * MISSING_FORM is filled with the form id through String.format; XML_ERROR is prefixed to the
     * parser's message.
     */
    public static final class ERROR_MESSAGES {

        public static final String MISSING_FORM = "No such form '%s'";
        public static final String XML_ERROR = "XML error";

    }

    /**
     * Callbacks for one request code; a delivered result calls exactly one of them, and a canceled
     * form calls neither.
     */
    public interface FormListener {

        /**
         * The form was completed by the user.
         * @param observationId
         * @param formId
         * @param formItemTypes
         * @param formItemValues
         */
        void onFormComplete(
            final long observationId,
            final String formId,
            final Bundle formItemTypes,
            final Bundle formItemValues
        );

        /**
         * The form could not be loaded or parsed.
         * @param observationId
         * @param message
         */
        void onFormError(
            final long observationId,
            final String message
        );

    }

    /**
     * Extra keys shared by the launching intent, the result intent and the saved instance state;
     * the form-item-values key carries initial values in and final values out.
     */
    private static final String INTENT_EXTRA_OBSERVATION_ID = "observationId";
    private static final String INTENT_EXTRA_FORM_ID = "formId";
    private static final String INTENT_EXTRA_FORM_ITEM_TYPES = "formItemTypes";
    private static final String INTENT_EXTRA_FORM_ITEM_VALUES = "formItemValues";
    private static final String INTENT_EXTRA_READ_ONLY = "readOnly";
    private static final String INTENT_EXTRA_ERROR_MESSAGE = "errorMessage";
    private static final String INTENT_EXTRA_SCROLL = "scroll";

    /**
     * Listeners keyed by request code. Nothing here removes an entry, so a code can be registered
     * only once for the life of this helper.
     */
    private final Map<Integer,FormListener> mListeners = new TreeMap<>();

    /**
     * The next request code to use.
     */
    private int mNextRequestCode = 1800;

    public FormHelper() {
    }

    /**
     * Return a pseudo-unique request code.
     * @return
     */
    public int allocRequestCode() {
        // Post-increment hands out 1800, 1801, 1802 and so on; the count starts again at 1800 for
        // each new helper instance.
        return mNextRequestCode++;
    }

    /**
     * Set the listener for a request code.
     * @param requestCode
     * @param formListener
     */
    public void setFormListener(final int requestCode, final FormListener formListener) {
        // The duplicate check comes before the null check, so a null listener for a code already
        // in use reports the duplicate.
        if ( mListeners.containsKey(requestCode) ) {
            throw new IllegalStateException("Listener already registered for request code '" + requestCode + "'");
        }
        if ( formListener == null ) {
            throw new IllegalArgumentException("null listener");
        }
        mListeners.put(requestCode, formListener);
    }

    /**
     * Show a form for the user to edit.
     * @param requestCode - must match previous call to setFormListener
     * @param context - activity context
     * @param observationId
     * @param formId
     * @param initialValues - initial values for form items
     * @param isWritable - false for read-only
     */
    public void show(
            final int requestCode,
            final Activity context,
            final long observationId,
            final String formId,
            final Bundle initialValues,
            final boolean isWritable
    ) {
        // The request code must already have a listener.
        final FormListener formListener = mListeners.get(requestCode);
        // Without a listener, onActivityResult would return false for this code and the result
        // would never be routed.
        if ( formListener == null ) {
            throw new IllegalStateException("must set listener before show");
        }
        if ( context == null ) {
            throw new IllegalArgumentException("bad activity");
        }
        if ( formId == null ) {
            throw new IllegalArgumentException("bad form id");
        }
        // initialValues may be null; FormActivity then applies no caller values and adds neither
        // the linked-observation nor the record-number header.
        final Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra(INTENT_EXTRA_OBSERVATION_ID, observationId);
        intent.putExtra(INTENT_EXTRA_FORM_ID, formId);
        intent.putExtra(INTENT_EXTRA_FORM_ITEM_VALUES, initialValues);
        // FormActivity reads the inverse flag with a default of false, so a missing extra means
        // writable.
        intent.putExtra(INTENT_EXTRA_READ_ONLY, ! isWritable);
        Log.d(TAG, "show");
        // The result arrives in the host activity, which must call this helper's onActivityResult
        // with the same three arguments.
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning false lets the host offer codes this helper never registered to other
        // handlers.
        final FormListener formListener = mListeners.get(requestCode);
        if ( formListener == null ) {
            // request code doesn't match
            return false;
        }
        Log.d(TAG, "onActivityResult: matching request code");

        // cancelAndExit sets CANCEL with null data; the listener hears nothing in that case.
        if ( intent == null || resultCode == FORM_ACTIVITY_RESULT_CODE_CANCEL) {
            // the activity was canceled
            Log.d(TAG, "onActivityResult: form activity was canceled");
            return true;
        }

        // -1 is only a fallback if the result lacks the id; FormActivity always puts the id it was
        // started with.
        long observationId = intent.getLongExtra(INTENT_EXTRA_OBSERVATION_ID, -1);
        String formId = intent.getStringExtra(INTENT_EXTRA_FORM_ID);
        Bundle formItemTypes = intent.getBundleExtra(INTENT_EXTRA_FORM_ITEM_TYPES);
        Bundle formItemValues = intent.getBundleExtra(INTENT_EXTRA_FORM_ITEM_VALUES);
        final String errorMessage = intent.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);

        // deliver the result data to the listener
        if (errorMessage != null) {
            // An error result still carries whatever types and values were collected, but the
            // listener receives only the id and the message.
            formListener.onFormError(observationId, errorMessage);
        }
        else {
            formListener.onFormComplete(observationId, formId, formItemTypes, formItemValues);
        }
        return true;
    }

    /**
     * The activity that displays a form, launched by show().
     * Everything is data-driven from the intent extras.
     */
    public static class FormActivity extends BaseActivity {

        /**
         * Copied from the launching intent and echoed unchanged in the result intent.
         */
        private long mObservationId;
        private String mFormId;
        /**
         * Named items from parse, keyed by XML id. TreeMap iterates in sorted key order, which
         * sets, for example, the order of titles in the missing-required-items message.
         */
        private final Map<String,FormItem> mFormItems = new TreeMap<>();
        private ScrollView mScrollView = null;
        /**
         * Snapshot of each item's value after sticky and initial values were applied; isDirty
         * compares against it.
         */
        private final Map<String,String> mInitialValues = new TreeMap<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Keeps the soft keyboard from opening on its own when the form appears.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            mObservationId = getIntent().getLongExtra(INTENT_EXTRA_OBSERVATION_ID, -1);
            mFormId = getIntent().getStringExtra(INTENT_EXTRA_FORM_ID);
            Log.d(TAG, "onCreate: loading form '" + mFormId + "'");

            // load XML file and parse it out into that form
            final View content;
            // getFormXML returns null when neither the asset nor the stored file could be read.
            final String xml = getFormXML(this, mFormId);
            if ( xml == null ) {
                final String errorMessage = String.format(ERROR_MESSAGES.MISSING_FORM, mFormId);
                Log.w(TAG, errorMessage);
                // mFormItems is still empty here, so saveAndExit finds no required items and
                // returns the error result at once; the return keeps the unset content from being
                // used.
                saveAndExit(errorMessage);
                return;
            }
            else {

                try {
                    // parse fills mFormItems by XML id as it goes and returns the first view it
                    // created, which must contain R.id.scroll_view.
                    content = parse(this, xml, mFormItems);
                    Log.d(TAG, "onCreate: parse found " + mFormItems.size() + " named form items");
                }
                catch ( XmlPullParserException xmlError ) {
                    Log.e(TAG, xmlError.toString(), xmlError);
                    // Items parsed before the error are dropped, so the required-value check in
                    // saveAndExit finds nothing and the error result is returned at once.
                    mFormItems.clear();
                    saveAndExit(ERROR_MESSAGES.XML_ERROR + ": " + xmlError.toString());
                    return;
                }

            }


            // pre-load previously saved sticky values
            final SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // Sticky values are stored as "formId:itemId"; for form "birds" and item "site" the
            // key is "birds:site".
            for (String name: mFormItems.keySet()) {
                final FormItem formItem = mFormItems.get(name);
                if ( formItem.getIsSticky() ) {
                    String prefName = mFormId + ":" + name;
                    if ( prefs.contains(prefName) ) {
                        // The default passed here is never used, because contains was checked
                        // first.
                        String prefValue = prefs.getString(prefName, formItem.getValue());
                        formItem.setValue(prefValue);
                    }
                }
            }

            // load the initial values, overriding previous values from any
            // sticky values
            Bundle initialValues = getIntent().getBundleExtra(INTENT_EXTRA_FORM_ITEM_VALUES);
            // This runs after the sticky values, so caller values win. Names without a matching
            // item and null or non-string entries are ignored.
            if ( initialValues != null ) {
                for (String name : initialValues.keySet()) {
                    final FormItem formItem = mFormItems.get(name);
                    String initialValue = initialValues.getString(name);
                    if ( formItem != null && initialValue != null ) {
                        formItem.setValue(initialValue);
                    }
                }
            }


            // update dependents for conditional display
            for (String name : mFormItems.keySet()) {
                // Runs only after every value is in place, so conditional display reflects the
                // final starting values and not defaults.
                FormItem formItem = mFormItems.get(name);
                formItem.updateDependents();
            }

            // Save initial form values so we can check for dirty data on exit
            for (String name : mFormItems.keySet()) {
                // Taken after sticky, initial and dependency updates, so only the user's edits
                // count as dirty.
                mInitialValues.put(name, mFormItems.get(name).getValue());
            }

            // A form whose top element does not provide this view fails here with an exception
            // instead of an error result.
            mScrollView = content.findViewById(R.id.scroll_view);
            if ( mScrollView == null ) {
                throw new IllegalStateException("missing scroll view");
            }

            // change display to read-only if asked
            boolean isReadOnly = getIntent().getBooleanExtra(INTENT_EXTRA_READ_ONLY, false);
            // In read-only mode each item view gets a listener that only shows a toast; items also
            // receive the flag later through setupComplete.
            if ( isReadOnly ) {
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(FormActivity.this, R.string.toast_readOnlyForm, Toast.LENGTH_SHORT).show();
                    }
                };
                for (String name: mFormItems.keySet()) {
                    FormItem formItem = mFormItems.get(name);
                    View view = formItem.getView();
                    if ( view != null ) {
                        view.setOnClickListener(onClickListener);
                    }
                }
            }

            // show content and configure header and footer
            setContentView(content);
            // Both the help text and the header use the generic form title.
            setHelp(getString(R.string.title_form));
            setHeaderTitle(getString(R.string.title_form));
            // The single footer button reads OK when read-only and Save otherwise.
            setFooterButtons( isReadOnly ? R.string.button_ok : R.string.button_save);

            // The raw JSON string is used here, and saveAndExit reads it again from the same
            // intent extra.
            String linkedObservation = initialValues != null ? initialValues.getString(LINKED_OBSERVATION_VALUE) : null;
            if ( linkedObservation != null ) {
                Log.d(TAG, "onCreate: linked to a project observation");
                linkProjectObservation(mScrollView, linkedObservation);
            }

            // Each header is inserted at index 0 of the container with a spacer at index 1. The
            // record number is added after the linked observation, so it ends up above it.
            String recordNumber = initialValues != null ? initialValues.getString(RECORD_NUMBER) : null;
            if ( recordNumber != null ) {
                Log.d(TAG, "onCreate: record number");
                showRecordNumber(mScrollView, recordNumber);
            }


            // attach listeners to keep side-by-side map and radius items in sync.
            for (final FormItem formItem : mFormItems.values()) {
                // A map item may name a radius item; the two are kept within 1 unit of each other
                // in whichever direction was set last.
                if ( formItem instanceof FormItemMap) {
                    final FormItemMap formItemMap = (FormItemMap)formItem;
                    final String linkRadiusFormItemId = formItemMap.getLinkRadiusFormItemId();
                    if ( linkRadiusFormItemId == null ) {
                        // no radius to link to
                        continue;
                    }
                    // An unknown radius id ends the form with an error result; setupComplete is
                    // then never called for any item.
                    final FormItem formItemLinked = mFormItems.get(linkRadiusFormItemId);
                    if ( formItemLinked == null ) {
                        // illegal link value
                        saveAndExit("XML error: missing linked radius, id '" + linkRadiusFormItemId + "'");
                        return;
                    }
                    // The same runnable is registered on both items, so setting either one reruns
                    // it, including the set it makes itself. Example: map 50, linked "52", map set
                    // later, so the difference of 2 exceeds 1 and linked becomes the formatted 50.
                    // The rerun then sees a difference of 0 and stops.
                    Runnable onSetListener = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                float mapRadius = formItemMap.getRadius(0f);
                                // A null linked value counts as 0; text that is not a number
                                // throws NumberFormatException, and the catch below skips the
                                // sync.
                                float linkedRadius = formItemLinked.getValue() != null ? Float.parseFloat(formItemLinked.getValue()) : 0f;
                                // Set times choose the direction; when the times are equal the
                                // linked value is copied into the map.
                                boolean mapRadiusNewer = formItemMap.getSetTime() > formItemLinked.getSetTime();
                                if ( Float.isNaN(mapRadius) || Float.isNaN(linkedRadius) ) {
                                    throw new RuntimeException("NaN");
                                }
                                // A difference of 1 or less counts as equal, which ends the
                                // back-and-forth between the two listeners.
                                if ( Math.abs(mapRadius - linkedRadius) <= 1f  ) {
                                    // no change, abort to prevent loops
                                    Log.d(TAG, "onSetListener(linkRadius): same=" + mapRadius + " vs " + linkedRadius + ", aborting");
                                    return;
                                }
                                Log.d(TAG, "onSetListener(linkRadius): map=" + mapRadius + " linked=" + linkedRadius + ", mapNewer=" + mapRadiusNewer);
                                if ( mapRadiusNewer ) {
                                    // map value set more recently
                                    Log.d(TAG, "onSetListener(linkRadius): map newer, updating linked");
                                    Log.d(TAG, "onSetListener: updating linked from " + linkedRadius + " to " + mapRadius);
                                    formItemLinked.setValue(GeoJsonMapOverlay.formatRadius(mapRadius));
                                    Log.d(TAG, "onSetListener: done updating linked from " + linkedRadius + " to " + mapRadius);
                                }
                                else {
                                    // linked value set more recently
                                    Log.d(TAG, "onSetListener(linkRadius): linked newer, updating map");
                                    Log.d(TAG, "onSetListener: updating map from " + mapRadius + " to " + linkedRadius);
                                    formItemMap.setRadius(linkedRadius, false);
                                    Log.d(TAG, "onSetListener: done updating map from " + mapRadius + " to " + linkedRadius);
                                }
                                // Values are read again only for the log line that follows.
                                mapRadius = formItemMap.getRadius(0f);
                                linkedRadius = formItemLinked.getValue() != null ? Float.parseFloat(formItemLinked.getValue()) : 0f;
                                Log.d(TAG, "onSetListener(linkRadius): FINAL map=" + mapRadius + " linked=" + linkedRadius + ", mapNewer=" + mapRadiusNewer);
                            }
                            catch (NumberFormatException nfe) {
                                Log.d(TAG, "onSetListener(linkRadius): parse error, aborting");
                                // fall thru with whatever we had
                            } catch (JSONException e) {
                                // JSONException from the map radius calls is rethrown unchecked,
                                // because Runnable.run cannot throw checked exceptions.
                                throw new RuntimeException(e);
                            }
                        }
                    };
                    // Registered on both sides, so edits to either the map or the radius field
                    // trigger the sync.
                    formItemMap.addOnSetListener(onSetListener);
                    formItemLinked.addOnSetListener(onSetListener);
                }
            }

            // let items configure themselves
            for (FormItem formItem : mFormItems.values()) {
                // Last step, after values, dependents, read-only listeners and radius links are
                // all in place.
                formItem.setupComplete(isReadOnly);
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            // Saves every named item's value plus the scroll offset. On re-creation, onCreate
            // rebuilds the items from XML before restore runs, so the keys line up.
            super.onSaveInstanceState(outState);
            Bundle formItemValues = new Bundle();
            for (String key : mFormItems.keySet()) {
                formItemValues.putString(key, mFormItems.get(key).getValue());
            }
            // Uses the same key as the intent's initial values, but this Bundle lives only in the
            // saved instance state.
            outState.putBundle(INTENT_EXTRA_FORM_ITEM_VALUES, formItemValues);
            if ( mScrollView != null ) {
                outState.putInt(INTENT_EXTRA_SCROLL, mScrollView.getScrollY());
            }
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            // These restored values replace the sticky and initial values that onCreate just
            // applied, although mInitialValues keeps the onCreate snapshot.
            Bundle formItemValues = savedInstanceState.getBundle(INTENT_EXTRA_FORM_ITEM_VALUES);
            if ( formItemValues != null ) {
                for (String key : mFormItems.keySet()) {
                    final FormItem formItem = mFormItems.get(key);
                    // A key saved with a null value is still present, so the item is set back to
                    // null.
                    if ( formItemValues.containsKey(key) ) {
                        formItem.setValue(formItemValues.getString(key));
                    }
                }
            }
            if ( mScrollView != null ) {
                final int saveScroll = savedInstanceState.getInt(INTENT_EXTRA_SCROLL, 0);
                // post defers the scroll until after layout, when the content has a height to
                // scroll within.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, saveScroll);
                    }
                   }
                );
            }
        }

        /**
         * True iff the form has any unsaved changes.
         * @return
         */
        @Override
        protected boolean isDirty() {
            // A null starting value is dirty only if a value appeared, and map items are exempt
            // from that case. A non-null start compares with equals, so "3" changing to null
            // counts as dirty. Checks of the base class follow when no item differs.
            for (String key : mFormItems.keySet()) {
                String initialValue = mInitialValues.get(key);
                String currentValue = mFormItems.get(key).getValue();
                if ( initialValue == null ) {
                    // ensure previously unset value wasn't set now
                    if ( mFormItems.get(key) instanceof FormItemMap ) {
                        continue;
                    }
                    if (currentValue != null) {
                        Log.d(TAG, "isDirty: dirty " + key);
                        return true;
                    }
                }
                else if ( ! initialValue.equals(currentValue) ) {
                    Log.d(TAG, "isDirty: dirty " + key);
                    return true;
                }
            }
            return super.isDirty();
        }

        /**
         * Return the form values to the caller, even if there is an error.
         * @param errorDescription - error during parsing findings, or null for ok
         */
        @Override
        protected void saveAndExit(String errorDescription) {

            // Check for missing required values
            List<String> missingTitles = new ArrayList<>();
            // An item counts as missing only when it is required and its value is null; an empty
            // string passes.
            for (String itemId : mFormItems.keySet()) {
                final FormItem formItem = mFormItems.get(itemId);
                if (formItem.getIsRequired() && formItem.getValue() == null) {
                    missingTitles.add(formItem.getTitle());
                }
            }
            if (!missingTitles.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String title: missingTitles) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(title);
                }
                // Titles are joined with ", ", so missing items titled Date and Site produce
                // "Date, Site" in the dialog text.
                String message = String.format(getString(R.string.dialog_message_missingRequiredItems), sb.toString() );
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_missingRequiredItems)
                        .setMessage(message)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                // Returns without setting a result, so the activity stays open for the user to
                // fill in the items.
                return;
            }

            // finish each form item
            for (FormItem formItem : mFormItems.values()) {
                // onCommit runs before sticky values and results are read, so whatever it changes
                // is what gets stored and returned.
                formItem.onCommit();
            }

            // save sticky values
            if ( isDirty() ) {
                // Sticky values are written only when isDirty reports a change against the
                // onCreate snapshot.
                final SharedPreferences.Editor editor = getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                for (String name : mFormItems.keySet()) {
                    FormItem formItem = mFormItems.get(name);
                    if (formItem.getIsSticky()) {
                        String prefName = mFormId + ":" + name;
                        editor.putString(prefName, formItem.getValue());
                    }
                }
                editor.apply();
            }

            // save final values
            Bundle formItemTypes = new Bundle();
            Bundle formItemValues = new Bundle();
            for (String key : mFormItems.keySet()) {
                FormItem formItem = mFormItems.get(key);
                // Items for which getEnabled(false) is false are left out of both Bundles, so
                // types and values share keys, apart from the linked keys added below.
                if ( formItem.getEnabled(false) ) {
                    Log.d(TAG, "doFinish: saving " + key);
                    formItemTypes.putString(key, formItem.getXmlTag());
                    formItemValues.putString(key, formItem.getValue());
                }
                else {
                    Log.d(TAG, "doFinish: skipping " + key);
                }
            }

            // Pass the linked observation and its root record id back to the caller.
            Bundle initialValues = getIntent().getBundleExtra(INTENT_EXTRA_FORM_ITEM_VALUES);
            // The linked JSON string is returned unchanged. root_rid is taken from "root_rid", or
            // else from "seq_num", and neither key gets a type entry. Unparsable JSON is only
            // logged, and the raw string is still returned.
            String linkedObservation = initialValues != null ? initialValues.getString(LINKED_OBSERVATION_VALUE) : null;
            if ( linkedObservation != null ) {
                formItemValues.putString(LINKED_OBSERVATION_VALUE, linkedObservation);
                try {
                    final JSONObject linkedObservationJson = new JSONObject(linkedObservation);
                    if (linkedObservationJson.has("root_rid")) {
                        formItemValues.putString("root_rid", linkedObservationJson.getString("root_rid"));
                    } else if (linkedObservationJson.has("seq_num")) {
                        formItemValues.putString("root_rid", linkedObservationJson.getString("seq_num"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // return the results to caller
            Intent intent = new Intent();
            intent.putExtra(INTENT_EXTRA_OBSERVATION_ID, mObservationId);
            intent.putExtra(INTENT_EXTRA_FORM_ID, mFormId);
            intent.putExtra(INTENT_EXTRA_FORM_ITEM_TYPES, formItemTypes);
            intent.putExtra(INTENT_EXTRA_FORM_ITEM_VALUES, formItemValues);
            if ( errorDescription != null ) {
                intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorDescription);
            }
            // NORMAL is used even when errorDescription is set; onActivityResult tells the cases
            // apart by the error-message extra.
            setResult(FORM_ACTIVITY_RESULT_CODE_NORMAL, intent);

            finish();
        }

        /**
         * Quit, ignoring form and changes.
         */
        @Override
        protected void cancelAndExit() {
            // CANCEL with null data makes the helper drop the result silently; items get onCancel
            // after the result is set and before the activity finishes.
            setResult(FORM_ACTIVITY_RESULT_CODE_CANCEL, null);
            for (FormItem formItem : mFormItems.values()) {
                formItem.onCancel();
            }
            finish();
        }

        /**
         * Called with the scroll view, so form_container is found among its descendants; the sub
         * form is not a named item and is not returned or checked as dirty.
         */
        private void linkProjectObservation(View content, String linkedValue) {

            // Show the linked observation as a read-only sub form at the top of the form.

            Log.d(TAG, "linkProjectObservation");
            final FormItemSubForm formItemSubForm = new FormItemSubForm(this);
            View view = formItemSubForm.getView();
            view.setBackgroundColor(Color.WHITE);
            ViewGroup container = content.findViewById(R.id.form_container);
            container.addView(view, 0);
            // The category spacer at index 1 separates the inserted header from the first form
            // item.
            container.addView(LayoutInflater.from(this).inflate(R.layout.form_spacer_category, container, false), 1);

            final String title = getString(R.string.linkedObservation_title);

            String mainInstructions = getString(R.string.linkedObservation_format);
            formItemSubForm.overrideTitle(title);
            formItemSubForm.overrideSummary("%s", null);
            // Sets up the sub form to parse the form with id PROJECT_OBSERVATION_FORM, using the
            // linkedObservation_format text as its instructions.
            formItemSubForm.overrideSubFormParse(PROJECT_OBSERVATION_FORM, mainInstructions, false);

            // convert the JSON object into an array of id/value pairs
            JSONArray jsonArray = new JSONArray();
            // Turns {"a":"1","b":"2"} into [{"id":"a","value":"1"},{"id":"b","value":"2"}],
            // reading each value with getString; invalid JSON throws out of onCreate as a
            // RuntimeException.
            try {
                JSONObject linkedJson = new JSONObject(linkedValue);
                Iterator<String> keyIter = linkedJson.keys();
                while (keyIter.hasNext()) {
                    String key = keyIter.next();
                    String value = linkedJson.getString(key);
                    JSONObject pair = new JSONObject();
                    pair.put("id", key);
                    pair.put("value", value);
                    jsonArray.put(pair);
                }
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
            linkedValue = jsonArray.toString();

            // The sub form's value is the id/value array built above, not the raw linked JSON.
            formItemSubForm.setValue(linkedValue);
        }

        /**
         * Adds a display-only edit-text item above the form in the same way as the linked
         * observation; it is not added to mFormItems.
         */
        private void showRecordNumber(View content, String recordNumber) {

            Log.d(TAG, "linkProjectObservation");
            final FormItemEditText formItemEditText = new FormItemEditText(this);
            View view = formItemEditText.getView();
            view.setBackgroundColor(Color.WHITE);
            // Clearing the click listener keeps the record-number item from reacting to taps.
            view.setOnClickListener(null);
            ViewGroup container = content.findViewById(R.id.form_container);
            container.addView(view, 0);
            container.addView(LayoutInflater.from(this).inflate(R.layout.form_spacer_category, container, false), 1);

            final String title = getString(R.string.recordNumber_title);

            formItemEditText.overrideTitle(title);
            formItemEditText.overrideSummary("%s", null);
            formItemEditText.setValue(recordNumber);
        }

    }

    /**
     * Parse a form from an XML string.
     */
    public static View parse(
            final Context context,
            final String xml,
            final Map<String, FormItem> namedItems
    ) throws XmlPullParserException {
        // Builds the view tree in one pass, attaching each item's view to the innermost open
        // container.
        final LayoutInflater inflater = LayoutInflater.from(context);
        // parentViews holds containers that new items go into; parentFormItems mirrors the XML
        // elements that are still open.
        Stack<ViewGroup> parentViews = new Stack<>();
        Stack<FormItem> parentFormItems = new Stack<>();
        final XmlPullParser xmlParser = Xml.newPullParser();
        // With namespaces off, attributes are read below with a null namespace.
        xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xmlParser.setInput(new StringReader(xml));
        View topLevelView = null;
        try {
            // Each event is checked for END_TAG and then for START_TAG, so a close is always
            // handled before the next open.
            while ( xmlParser.next() != XmlPullParser.END_DOCUMENT ) {

                // pop current container on close tag
                if ( xmlParser.getEventType() == XmlPullParser.END_TAG) {
                    String tagName = xmlParser.getName();
                    // The outer form's closing tag with no open items is skipped. Any other close
                    // pops its item, and if that item owns a container the view stack must pop the
                    // same container, which keeps the two stacks in step.
                    if ( ! (parentFormItems.isEmpty() && "form".equalsIgnoreCase(tagName)) ) {
                        FormItem formItem = parentFormItems.pop();
                        View expectedParentView = null;
                        View formItemView = formItem.getView();
                        if ( formItemView != null ) {
                            expectedParentView = formItemView.findViewById(R.id.form_container);
                        }
                        if ( expectedParentView != null ) {
                            Log.d(TAG, "parse: popping container for '" + xmlParser.getName() + "'");
                            if ( expectedParentView != parentViews.pop()) {
                                throw new IllegalStateException("pop view mismatch");
                            }
                        }
                    }
                    else {
                        // top level form element close
                    }
                }

                // on open tag, add matching container
                if ( xmlParser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = xmlParser.getName();
                    // Attributes are read before formItem.parse, which may move the parser
                    // forward.
                    final String tagId = xmlParser.getAttributeValue(null, "id");
                    final String dependencyId = xmlParser.getAttributeValue(null, "dependency");
                    final String dependencyMustBeValue = xmlParser.getAttributeValue(null, "dependencyMustBeValue");
                    final String initialValue = xmlParser.getAttributeValue(null, "value");
                    // Tag names map to classes by convention: <EditText> becomes the package name
                    // plus ".formitem.FormItemEditText". An unknown tag throws
                    // ClassNotFoundException, which is wrapped below.
                    String fullFormItemClassName = context.getPackageName() + ".formitem.FormItem" + tagName;
                    Log.d(TAG, "Instantiating " + fullFormItemClassName);
                    final FormItem formItem = (FormItem) (Class.forName(fullFormItemClassName)
                            .getConstructor(Context.class) // parameter types
                            .newInstance(context)
                    );
                    Log.d(TAG, "parse: parsing " + formItem.getClass().getSimpleName());
                    // The item reads its own attributes and may consume child content.
                    formItem.parse(xmlParser);

                    // The value attribute is applied after parse, so it replaces any default that
                    // parse set.
                    if ( initialValue != null ) {
                        // override any default value
                        formItem.setValue(initialValue);
                    }

                    View formItemView = formItem.getView();

                    // add this view to current container
                    if ( (formItemView != null) && (formItem.getIsVisible() ) ) {

                        // if not visible, don't add to parent and changes
                        // to the value are done directly to item
                        if ( ! parentViews.isEmpty() ) {
                            // The first child of a container gets no spacer; later children get
                            // the category spacer for category tags and the plain spacer
                            // otherwise.
                            ViewGroup lastParentView = parentViews.peek();
                            int spacerRes = 0;
                            if ( lastParentView.getChildCount() > 0 ) {
                                // not first child
                                if ( "category".equalsIgnoreCase(tagName) ) {
                                    spacerRes = R.layout.form_spacer_category;
                                }
                                else {
                                    spacerRes = R.layout.form_spacer;
                                }
                            }
                            if ( spacerRes != 0 ) {
                                // visually separate this form item from previous
                                View spacer = inflater.inflate(spacerRes, null);
                                if ( spacer == null ) {
                                    throw new IllegalStateException("missing spacer");
                                }
                                lastParentView.addView(spacer);
                            }
                            // Items that are invisible or have no view are not attached, but they
                            // are still pushed and registered by id below.
                            lastParentView.addView(formItemView);
                        }
                    }
                    // If formItem.parse consumed through its end tag, the event is no longer
                    // START_TAG, so the item is not pushed and no later close pops it.
                    if ( xmlParser.getEventType() == XmlPullParser.START_TAG) {
                        // item not replaced, keep it as parent
                        parentFormItems.push(formItem);
                    }
                    // The first view created, normally the outermost form element, becomes the
                    // returned root.
                    if ( formItemView != null ) {
                        // save top level view for return
                        if (topLevelView == null) {
                            topLevelView = formItemView;
                        }
                        // if this item has a container, nested items are added to it
                        ViewGroup parentView = formItemView.findViewById(R.id.form_container);
                        // Pushed so that nested items are added inside this item's container until
                        // its end tag pops it.
                        if (parentView != null) {
                            Log.d(TAG, "parse: pushing container for '" + tagName + "'");
                            parentViews.push(parentView);
                        }
                    }
                    if ( tagId != null ) {
                        Log.d(TAG, "parse: tag id '" + tagId + "'");
                        // Ids must be unique across the whole form, nested elements included.
                        if ( namedItems.containsKey(tagId) ) {
                            throw (new XmlPullParserException("duplicate id '" + tagId + "'"));
                        }
                        namedItems.put(tagId, formItem);
                    }
                    if ( dependencyId != null ) {
                        // A dependency must appear earlier in the XML, because namedItems only
                        // holds items already parsed.
                        final FormItem dependency = namedItems.get(dependencyId);
                        if ( dependency == null ) {
                            throw (new XmlPullParserException("parse: missing dependency '" + dependencyId + "'"));
                        }
                        dependency.addDependent(formItem);
                        if ( dependencyMustBeValue != null ) {
                            formItem.setDependencyMustBeValue(dependencyMustBeValue);
                        }
                    }
                }

            }
        }
        catch ( Exception e) {
            // Every failure, including reflection errors and the stack mismatch above, is rethrown
            // as XmlPullParserException with line, column and tag name, so callers catch one type.
            Log.e(TAG, e.toString(), e);
            String errorMessage = e.toString() +
                    " at line " + xmlParser.getLineNumber() +
                    ", col " + xmlParser.getColumnNumber() +
                    " while processing '" + xmlParser.getName() + "'";
            Log.e(TAG, errorMessage );
            throw new XmlPullParserException(errorMessage, xmlParser, e);
        }

        // Null if no element produced a view.
        return topLevelView;
    }

    /**
     * Checks only the bundled asset path, since no file is passed; an IOException is reported as
     * not bundled.
     */
    public static boolean isFormBundled(Context context, String formId) {
        final String assetPath = "forms/" + formId + ".xml";
        try {
            return FileUtil.exists(context, assetPath, null);
        } catch (IOException e) {
            Log.e(TAG, "isFormBundled: " + e.toString(), e);
            return false;
        }
    }

    /**
     * Load an XML form file from the assets or the storage directory.
     */
    public static String getFormXML(final Context context, final String formId) {
        try {
            // The asset path uses the raw form id, while getFormFile cleans the id before building
            // the stored file name.
            final String assetPath = "forms/" + formId + ".xml";
            final File file = getFormFile(context, formId);
            Log.d(TAG, "getFormXML: asset '" + assetPath + "'");
            Log.d(TAG, "getFormXML: file '" + file.toString() + "'");
            final byte[] bytes = FileUtil.readBytes(context, assetPath, file);
            if ( bytes != null ) {
                // Bytes are decoded with the platform default charset.
                return new String(bytes);
            }
        } catch (IOException e) {
            Log.e(TAG, "getFormXML: " + e.toString(), e);
        }
        Log.w(TAG, "getFormXML: missing form id '" + formId + "'");
        return null;
    }

    /**
     * Each character other than a letter, digit or hyphen becomes an underscore, dots included, so
     * ".xml" is always appended: "bird.survey" gives "form.bird_survey.xml".
     */
    public static File getFormFile(Context context, String formId) throws IOException {
        formId = formId.replaceAll("[^a-zA-Z0-9-]", "_");
        if ( ! formId.endsWith(".xml") ) {
            formId = formId + ".xml";
        }
        final File dir = FileUtil.getStorageDir(context, TAG);
        return new File(dir, "form." + formId);
    }

    /**
     * Returns the first non-null value, in the Bundle's key order, among items whose recorded type
     * equals xmlTagName, or null. Keys that exist only in valueBundle, such as root_rid, are never
     * matched.
     */
    public static String getValueFromFirst(Bundle typeBundle, Bundle valueBundle, String xmlTagName) {
        for (String key: typeBundle.keySet()) {
            String type = typeBundle.getString(key);
            if ( xmlTagName.equals(type) ) {
                if (valueBundle.containsKey(key)) {
                    String value = valueBundle.getString(key);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same filter as getValueFromFirst, but collects every non-null match and returns an empty
     * list when none match.
     */
    public static List<String> getAllValues(Bundle typeBundle, Bundle valueBundle, String xmlTagName) {
        List<String> retVal = new ArrayList<>();
        for (String key: typeBundle.keySet()) {
            String type = typeBundle.getString(key);
            if ( xmlTagName.equals(type) ) {
                if (valueBundle.containsKey(key)) {
                    String value = valueBundle.getString(key);
                    if (value != null) {
                        retVal.add(value);
                    }
                }
            }
        }
        return retVal;
    }

}
