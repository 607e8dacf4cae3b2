/*
 * Robolectric tests that drive the observation app from its splash screen through new
 * observations, form rules, the history lists and the upload. Each test gets a fresh temp state
 * folder and a stub server on port 8765, plus a device with location granted, mounted storage and
 * apps that answer the camera, gallery and recorder intents. Screens are never started by the
 * framework. `opened` pops the intent the current screen recorded as started for a result and
 * builds that activity from it, and `Screen.returnTo` hands the result back to the caller. Every
 * tap or click idles the main looper so that posted work has run before the next assertion. The
 * upload runs by starting the recorded UploadService intent by hand and polling the local
 * observation store and the notification manager.
 */
package org.evbevia.observerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.evbevia.observerpro.formitem.FormItem;
import org.evbevia.observerpro.modules.FormHelper;
import org.evbevia.observerpro.modules.FormHelper.FormActivity;
import org.evbevia.observerpro.modules.MapHelper.MapActivity;
import org.evbevia.observerpro.modules.ObservationHelper;
import org.evbevia.observerpro.modules.ObservationHelper.ObservationListActivity;
import org.evbevia.observerpro.modules.PlantHelper.PlantActivity;
import org.evbevia.observerpro.services.UploadService;
import org.evbevia.observerpro.services.UploadService.MaybeStopUploadServiceActivity;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.FileUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * New observations, their form items, the observation history and the upload, each driven from
 * the splash screen through the app's screens; camera, gallery and recorder apps are played
 * through the recorded intents and their results.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObservationsTest {
    /**
     * Fresh temp folder for each test, handed to the stub server as its state; the upload tests
     * read the files the server writes under `uploads/<seq>/` here.
     */
    private File serverState;
    /**
     * Reassigned by the refused-upload test, so `stopServer` always stops whichever instance is
     * current.
     */
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        // A new folder for every test, so sequence numbers and stored uploads never carry over
        // from an earlier test.
        serverState = Files.createTempDirectory("server-state").toFile();
        // The port is fixed, so the previous test's server must already be stopped by the @After
        // method before this start can bind it; the data folder is resolved against the working
        // directory.
        server = StubServer.start(8765, new File("stubs/server/data"), serverState);
    }

    @After
    public void stopServer() {
        // Frees port 8765 for the next test's server.
        server.stop();
    }

    /** The device: location granted at the app's start, storage mounted, a camera, gallery and recorder app. */
    @Before
    public void setUpDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the fine and the coarse permission are granted, so location updates reach the app
        // without any permission dialog showing up in `latestDialog`.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Every `Environment.getExternalStorageState()` call now reports MEDIA_MOUNTED for the
        // rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The filter needs the action, the openable category and the image type so that an
        // image-picking GET_CONTENT intent resolves to the gallery app.
        IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT);
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        gallery.addDataType("image/*");
        installApp("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        installApp("gallery", gallery);
        installApp("recorder", new IntentFilter(MediaStore.Audio.Media.RECORD_SOUND_ACTION));
        // Every MediaPlayer source reports 4200 ms with no extra delay, which is where the "4.2
        // seconds" summaries come from; one test swaps in a provider that returns null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4200, 0));
        // FileProvider keeps the roots it once read in a static cache, while each test gets new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so it is read through reflection with a null
        // receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Registers an activity `com.example.<name>/com.example.<name>.Main` that answers the given
     * filter, e.g. "camera" gives `com.example.camera.Main`. CATEGORY_DEFAULT is added because
     * implicit activity intents only match filters that declare it.
     */
    private static void installApp(String name, IntentFilter filter) {
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The component must be known to the package manager before an intent filter can be
        // attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    // ---------------------------------------------------------------------------------------
    // New observation

    @Test
    public void guestWarningShowsOnceAndOkOpensTheDefaultForm() {
        // The warning shows on the first New Observation tap of a splash screen only. A fresh
        // splash shows it again, and there its OK leads to the form.
        SplashActivity splash = TestUtil.startSplash();
        tap(splash.findViewById(R.id.button_newObservation));
        assertEquals(splash.getString(R.string.dialog_title_guestWarning), title(TestUtil.latestDialog()));
        // The negative button dismisses the warning without starting any screen, so nothing is
        // recorded as started.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(splash).getNextStartedActivityForResult());

        tap(splash.findViewById(R.id.button_newObservation));
        // `latestDialog` still returns the dismissed warning, so its not showing proves that the
        // second tap raised no new dialog.
        assertFalse(TestUtil.latestDialog().isShowing());
        assertEquals("bundledDefaultForm", opened(splash, FormActivity.class).intent.getStringExtra("formId"));

        SplashActivity again = TestUtil.startSplash();
        tap(again.findViewById(R.id.button_newObservation));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Screen<FormActivity> form = opened(again, FormActivity.class);
        // The bundled default form's Notes item shows this prompt while it is empty.
        assertEquals("Tap to add notes", summary(row(form.activity, "Notes")));
    }

    @Test
    public void savingAddsADirtyObservationThatUploadNowCounts() {
        SplashActivity splash = TestUtil.startSplash();
        // A guest splash with nothing saved starts with the upload button disabled.
        assertFalse(splash.findViewById(R.id.button_uploadNow).isEnabled());
        save(newObservation(splash), splash);
        TextView upload = splash.findViewById(R.id.button_uploadNow);
        // The count in the label is the number of saved observations that are not yet uploaded.
        assertEquals("Upload now (1)", upload.getText().toString());
        assertTrue(upload.isEnabled());
    }

    @Test
    public void projectFormOpensWithTimestampPlantAndHiddenValues() {
        // Signing in and choosing this project makes New Observation open the project's own form
        // instead of the bundled one.
        SplashActivity splash = signedIn("Meadow Survey");
        Screen<FormActivity> form = newObservation(splash);
        assertEquals("plantSurvey", form.intent.getStringExtra("formId"));
        // The Date item is filled in at open time, with a four-digit year and minutes precision,
        // and no seconds.
        assertTrue(summary(row(form.activity, "Date")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        tap(row(form.activity, "Plant"));
        Screen<PlantActivity> plants = opened(form.activity, PlantActivity.class);
        // The plant screen is told which plant list the project uses through this extra.
        assertEquals("Meadow plants", plants.intent.getStringExtra("projectPlantListName"));
        ((EditText) plants.activity.findViewById(R.id.search)).setText("Eschscholzia");
        // Clicks the first search hit, then confirms the choice dialog, and only then returns the
        // result to the form.
        clickRow(plants.activity.findViewById(R.id.plant_list), 0);
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        plants.returnTo(form.activity);
        // The summary shows the scientific name followed by the common name in parentheses.
        assertEquals("Eschscholzia californica (California poppy)", summary(row(form.activity, "Plant")));

        save(form, splash);
        String saved = saved(splash, 1);
        // Only the scientific name is stored. The two values after it belong to hidden items that
        // have no row on screen but still land in the saved JSON.
        assertTrue(saved.contains("\"plant\":\"Eschscholzia californica\""));
        assertTrue(saved.contains("\"surveyVersion\":\"2\""));
        assertTrue(saved.contains("\"projid\":\"proj-meadow\""));
    }

    @Test
    public void mapFollowsGpsFixesAndTheMapScreenResultComesBack() {
        Screen<FormActivity> form = newObservation(signedIn("Meadow Survey"));
        View map = row(form.activity, "Location");
        // Each `fix` advances the clock by 5 s, so the second fix is newer than the first and
        // replaces it.
        fix(37.8921, -122.1702);
        assertEquals("37.8921, -122.1702", summary(map));
        fix(37.8925, -122.1706);
        assertEquals("37.8925, -122.1706", summary(map));

        tap(map);
        // Tapping the Location row opens the map screen for a result.
        Screen<MapActivity> mapScreen = opened(form.activity, MapActivity.class);
        // The fix arrives while the map screen is open, so its save button takes this position.
        fix(37.89252, -122.17062);
        tap(mapScreen.activity.findViewById(R.id.button_save));
        mapScreen.returnTo(form.activity);
        assertEquals("37.89252, -122.17062", summary(map));
        // Once a position comes back from the map screen it is kept, and later fixes no longer
        // move the summary.
        fix(37.9, -122.2);
        assertEquals("37.89252, -122.17062", summary(map));

        edit(form.activity, "Radius", "12");
        // The area follows from the radius as π·r²: 3.14159 × 12² ≈ 452.39, shown rounded as 452
        // m².
        assertEquals("37.89252, -122.17062 (area 452 m\u00b2)", summary(map));
    }

    @Test
    public void cameraPictureComesBackScaledAndTheGalleryReplacesIt() throws IOException {
        Screen<FormActivity> form = newObservation(signedIn("Meadow Survey"));
        View photo = row(form.activity, "Photo");
        // A 2000x1500 camera picture is stored as 1600x1200, with both sides multiplied by 0.8 so
        // the 4:3 ratio stays the same.
        takePicture(form.activity, photo, 2000, 1500);
        assertEquals("1600x1200", summary(photo));
        assertNotNull(((BitmapDrawable) ((ImageView) photo.findViewById(R.id.image)).getDrawable()).getBitmap());

        // Tapping a Photo row that already holds a picture asks first whether to replace it.
        tap(photo);
        assertEquals(form.activity.getString(R.string.dialog_title_replacePicture), title(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // On the source dialog that follows, the negative button picks the gallery; `takePicture`
        // uses the positive one for the camera.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent pick = shadowOf(form.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery result carries a plain file URI to a JPEG in the cache folder, not a content
        // URI.
        File picked = new File(form.activity.getCacheDir(), "picked.jpg");
        writeJpeg(new FileOutputStream(picked), 800, 600);
        shadowOf(form.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // An 800x600 pick stays within 1600x1200, so it is kept at its own size.
        assertEquals("800x600", summary(photo));
    }

    /** A device whose public Pictures folder takes no file of the app, as under newer storage rules. */
    @Implements(Environment.class)
    public static class ClosedGallery extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            return Environment.DIRECTORY_PICTURES.equals(type)
                    ? new File("/nonexistent", type) : ShadowEnvironment.getExternalStoragePublicDirectory(type);
        }
    }

    @Test
    @Config(shadows = ClosedGallery.class)
    public void cameraPictureTheGalleryDoesNotTakeIsKept() throws IOException {
        Screen<FormActivity> form = newObservation(TestUtil.startSplash());
        takePicture(form.activity, row(form.activity, "Photo"), 400, 300);
        // With the public Pictures folder unusable, the camera's output file in the app's own
        // FileProvider folder is still there and not empty.
        assertTrue(new File(FileUtil.getStorageDir(form.activity, "fileprovider"), "CameraHelper.jpg").length() > 0);
    }

    @Test
    public void audioRecordingIsSavedPlayedAndReplaced() throws IOException {
        SplashActivity splash = signedIn("Meadow Survey");
        Screen<FormActivity> form = newObservation(splash);
        View voice = row(form.activity, "Voice note");
        // Before any recording the row shows this text.
        assertEquals("No recording", summary(voice));
        record(form.activity, voice, 3000);
        // Both numbers trace back to the test's inputs: 4200 ms from the media info provider gives
        // 4.2 seconds, and 3000 bytes / 1024 ≈ 2.93, shown as 2.9 KB.
        assertEquals("4.2 seconds (2.9 KB)", summary(voice));

        // A one-element array, because the listener lambda cannot assign a local variable; it
        // keeps the shadow of the player the app creates.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        tap(voice);
        // Tapping a row that holds a recording plays it at once.
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button of the playback dialog releases the player, which Robolectric
        // reports as END.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());

        // The second tap shows the replace question instead of playing again.
        tap(voice);
        assertEquals(splash.getString(R.string.dialog_title_replaceAudio), title(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive answer already started the recorder, so `record` gets no view to tap. A
        // 6000-byte clip gives 6000 / 1024 ≈ 5.86, shown as 5.9 KB.
        record(form.activity, null, 6000);
        assertEquals("4.2 seconds (5.9 KB)", summary(voice));

        // Plant is required on this form, so it must be chosen before the save can finish.
        choosePlant(form.activity, "Quercus");
        save(form, splash);
        File saved = splash.getObservationHelper().get(1).getFormItemExternalFiles().get(0);
        assertTrue(saved.getName().endsWith(".mp3"));
        // The stored file is the second clip, not the first 3000-byte one.
        assertEquals(6000, saved.length());
    }

    @Test
    public void recordingNoPlayerCanOpenShowsZeroSeconds() throws IOException {
        Screen<FormActivity> form = newObservation(signedIn("Meadow Survey"));
        // Set after the form opened but before the recording, so the player the app creates for
        // the clip gets no media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        View voice = row(form.activity, "Voice note");
        record(form.activity, voice, 3000);
        // With no info the duration falls back to zero, while the size still comes from the 3000
        // bytes.
        assertEquals("0.0 seconds (2.9 KB)", summary(voice));
    }

    @Test
    public void spinnerOtherCheckBoxAndEditTextTypes() {
        Screen<FormActivity> form = newObservation(signedIn("Meadow Survey"));
        View phenology = row(form.activity, "Phenology");
        tap(phenology);
        pick(TestUtil.latestDialog(), "Flowering");
        assertEquals("Flowering", summary(phenology));
        tap(phenology);
        // Choosing Other opens a text dialog, and its typed value becomes the item's value.
        pick(TestUtil.latestDialog(), "Other");
        type(TestUtil.latestDialog(), "seeding");
        assertEquals("seeding", summary(phenology));

        View collected = row(form.activity, "Specimen collected");
        // The check box starts unchecked, and one tap flips it.
        assertEquals("no", summary(collected));
        tap(collected);
        assertEquals("yes", summary(collected));

        // `edit` returns the input type of the dialog's EditText. Radius takes signed decimal
        // numbers, and its summary adds the unit.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                edit(form.activity, "Radius", "12"));
        assertEquals("12 m", summary(row(form.activity, "Radius")));
        // Each text item sets its own input type: sentence capitals for Notes, an e-mail variation
        // and a password variation for the other two.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, edit(form.activity, "Notes", "Dry slope"));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                edit(form.activity, "Contact email", "alice@example.org"));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit(form.activity, "Site access code", "1234"));
        assertEquals("Dry slope", summary(row(form.activity, "Notes")));
    }

    @Test
    public void categoryExpandsAndCollapsesAndSubFormValuesComeBack() {
        Screen<FormActivity> form = newObservation(signedIn("Meadow Survey"));
        View observer = row(form.activity, "Observer");
        // A category row holds its own form container, which stays GONE until the expand toggle is
        // tapped.
        View container = observer.findViewById(R.id.form_container);
        assertEquals(View.GONE, container.getVisibility());
        // The same toggle both opens and closes the container.
        tap(observer.findViewById(R.id.expanded));
        assertEquals(View.VISIBLE, container.getVisibility());
        tap(observer.findViewById(R.id.expanded));
        assertEquals(View.GONE, container.getVisibility());

        View details = row(form.activity, "Plant details");
        tap(details);
        // A sub-form item opens another FormActivity for a result, with its own form id.
        Screen<FormActivity> sub = opened(form.activity, FormActivity.class);
        assertEquals("plantDetail", sub.intent.getStringExtra("formId"));
        edit(sub.activity, "Height", "40");
        edit(sub.activity, "Number of plants", "3");
        tap(row(sub.activity, "Condition"));
        pick(TestUtil.latestDialog(), "Healthy");
        // Saving the sub-form returns its values, and the parent row joins them into one summary.
        save(sub, form.activity);
        assertEquals("40 cm tall, 3 plants, healthy", summary(details));
    }

    // ---------------------------------------------------------------------------------------
    // Rules of the form

    @Test
    public void requiredItemLeftEmptyShowsTheMissingItemsDialogAndTheFormStaysOpen() {
        SplashActivity splash = signedIn("Meadow Survey");
        Screen<FormActivity> form = newObservation(splash);
        tap(form.activity.findViewById(R.id.button_save));
        // Saving with a required item empty lists the missing titles in a dialog instead of
        // finishing the form.
        assertEquals("Please fill in: Plant", message(TestUtil.latestDialog()));
        assertFalse(form.activity.isFinishing());

        // OK only closes the dialog, so the same form can still be completed and saved.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        choosePlant(form.activity, "Quercus");
        save(form, splash);
        assertEquals(1, splash.getObservationHelper().getDirtyCount());
    }

    @Test
    public void dependencyEnablesItsItemOnlyForTheMatchingValue() {
        SplashActivity splash = signedIn("Meadow Survey");
        Screen<FormActivity> form = newObservation(splash);
        View voucher = row(form.activity, "Voucher number");
        // The voucher row is disabled while its controlling check box is unchecked.
        assertFalse(voucher.isEnabled());
        tap(row(form.activity, "Specimen collected"));
        assertTrue(voucher.isEnabled());
        // The value typed while the row was enabled is dropped from the save once the check box is
        // unchecked again.
        edit(form.activity, "Voucher number", "VPS-0100");
        tap(row(form.activity, "Specimen collected"));
        assertFalse(voucher.isEnabled());

        choosePlant(form.activity, "Quercus");
        save(form, splash);
        assertFalse(saved(splash, 1).contains("VPS-0100"));
    }

    @Test
    public void hiddenDependentAndMockMapSetUpWithoutAFormScreen() throws Exception {
        // Parses a form definition straight into the item map, keyed by each element's id, with no
        // activity or form screen.
        Map<String, FormItem> items = new HashMap<>();
        FormHelper.parse(RuntimeEnvironment.getApplication(), "<Form><CheckBox id=\"collected\" value=\"false\"/>"
                + "<Hidden id=\"scheme\" value=\"VPS\" dependency=\"collected\"/><Map id=\"map\" mock=\"true\"/></Form>", items);
        // A mock map item gets `setupComplete` called directly, which the test expects to work
        // without a map view.
        items.get("map").setupComplete(false);
        // The hidden item depends on the check box, whose value is false, so it reports itself
        // disabled.
        assertFalse(items.get("scheme").getEnabled(false));
    }

    @Test
    public void stickyValueComesBackInTheNextForm() {
        SplashActivity splash = signedIn("Meadow Survey");
        Screen<FormActivity> form = newObservation(splash);
        edit(form.activity, "Contact email", "alice@example.org");
        edit(form.activity, "Notes", "First");
        choosePlant(form.activity, "Quercus");
        save(form, splash);

        Screen<FormActivity> next = newObservation(splash);
        // Contact email is carried into the next new form, while Notes starts empty again.
        assertEquals("alice@example.org", summary(row(next.activity, "Contact email")));
        assertEquals("No notes", summary(row(next.activity, "Notes")));
    }

    @Test
    public void backOnAChangedFormAsksBeforeLeaving() {
        SplashActivity splash = signedIn("Meadow Survey");
        Screen<FormActivity> form = newObservation(splash);
        // Back on an untouched form finishes it at once, with no question.
        form.activity.onBackPressed();
        assertTrue(form.activity.isFinishing());

        form = newObservation(splash);
        edit(form.activity, "Notes", "Unsaved");
        form.activity.onBackPressed();
        // After an edit, Back asks before leaving.
        AlertDialog ask = TestUtil.latestDialog();
        assertEquals(splash.getString(R.string.dialog_title_cancelAndExit), title(ask));
        // The negative answer keeps the form open with its edits.
        TestUtil.click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.activity.isFinishing());
        form.activity.onBackPressed();
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.activity.isFinishing());
        // Leaving through the positive answer saves nothing, so no observation becomes dirty.
        form.returnTo(splash);
        assertEquals(0, splash.getObservationHelper().getDirtyCount());
    }

    // ---------------------------------------------------------------------------------------
    // Observation history

    @Test
    public void listRowShowsTheObservationAndEditUpdatesIt() {
        SplashActivity splash = TestUtil.startSplash();
        Screen<FormActivity> form = newObservation(splash);
        choosePlant(form.activity, "Quercus");
        save(form, splash);

        Screen<ObservationListActivity> history = history(splash);
        ListView list = history.activity.findViewById(R.id.list);
        // Builds a new row view from the adapter, so a later `getView` call shows the data as it
        // is then.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Quercus agrifolia", text(row, R.id.title));
        assertEquals("Coast live oak", text(row, R.id.summary));
        // For a guest observation that has not been uploaded, the timestamp line shows "none /
        // new" followed by a relative time.
        assertEquals("none / new, moments ago", text(row, R.id.timestamp));
        assertTrue(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);

        clickRow(list, 0);
        assertEquals(splash.getString(R.string.dialog_title_editObservation), title(TestUtil.latestDialog()));
        // For an observation that has not been uploaded, the neutral button of the row dialog
        // reads Delete.
        assertEquals("Delete", TestUtil.latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Screen<FormActivity> edit = opened(history.activity, FormActivity.class);
        assertEquals("Quercus agrifolia (Coast live oak)", summary(row(edit.activity, "Plant")));
        choosePlant(edit.activity, "Eschscholzia");
        // Editing replaces the same entry, so the list still holds one row, now with the new
        // plant.
        save(edit, history.activity);
        assertEquals("Eschscholzia californica", text(list.getAdapter().getView(0, null, list), R.id.title));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void deleteRemovesADirtyObservationWithItsFiles() throws IOException {
        SplashActivity splash = TestUtil.startSplash();
        Screen<FormActivity> form = newObservation(splash);
        takePicture(form.activity, row(form.activity, "Photo"), 400, 300);
        save(form, splash);
        // Index 0 is the photo the camera wrote, which is stored with observation 1.
        File picture = splash.getObservationHelper().get(1).getFormItemExternalFiles().get(0);
        assertTrue(picture.exists());

        Screen<ObservationListActivity> history = history(splash);
        ListView list = history.activity.findViewById(R.id.list);
        clickRow(list, 0);
        // Delete asks a second time before anything is removed.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(splash.getString(R.string.dialog_title_deleteObservation), title(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        // Deleting removes the observation's picture file along with its list entry.
        assertFalse(picture.exists());
    }

    @Test
    public void uploadedObservationOffersViewAndRemove() {
        SplashActivity splash = signedIn("Creek Restoration");
        save(newObservation(splash), splash);
        Screen<ObservationListActivity> history = history(splash);
        ListView list = history.activity.findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // The lock view stays hidden until the observation has been uploaded.
        assertEquals(View.GONE, row.findViewById(R.id.locked).getVisibility());
        tap(history.activity.findViewById(R.id.button_uploadNow));
        upload();
        assertEquals(View.VISIBLE, row.findViewById(R.id.locked).getVisibility());

        clickRow(list, 0);
        // Clicking an uploaded row offers to view it instead of to edit it.
        assertEquals(splash.getString(R.string.dialog_title_viewObservation), title(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Screen<FormActivity> view = opened(history.activity, FormActivity.class);
        tap(row(view.activity, "Notes"));
        // The form opened to view an uploaded observation is read-only, so a tap only shows a
        // toast.
        assertEquals(splash.getString(R.string.toast_readOnlyForm), ShadowToast.getTextOfLatestToast());
        save(view, history.activity);

        clickRow(list, 0);
        // For an uploaded observation the neutral button reads Remove instead of Delete.
        assertEquals("Remove", TestUtil.latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(splash.getString(R.string.dialog_title_removeObservation), title(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void clearRemovesUploadedOnesOrAllAfterASecondQuestion() {
        SplashActivity splash = signedIn("Creek Restoration");
        // The first observation is uploaded and the next two stay dirty, giving three rows.
        save(newObservation(splash), splash);
        tap(splash.findViewById(R.id.button_uploadNow));
        upload();
        save(newObservation(splash), splash);
        save(newObservation(splash), splash);

        Screen<ObservationListActivity> history = history(splash);
        ListView list = history.activity.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        tap(history.activity.findViewById(R.id.button_clear));
        // The positive answer of Clear removes only uploaded observations: 3 rows become 2.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());

        tap(history.activity.findViewById(R.id.button_clear));
        // The neutral answer asks again, and its confirmation removes every row, dirty ones
        // included, which brings the upload count to 0.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(splash.getString(R.string.dialog_title_confirmClearAllObservations), title(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Upload now (0)", ((TextView) history.activity.findViewById(R.id.button_uploadNow)).getText().toString());
    }

    @Test
    public void mapTabShowsMarkersOfObservationsWithALocation() {
        SplashActivity splash = signedIn("Meadow Survey");
        Screen<FormActivity> form = newObservation(splash);
        fix(37.8901, -122.1601);
        choosePlant(form.activity, "Quercus");
        save(form, splash);

        Screen<ObservationListActivity> history = history(splash);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) history.activity.findViewById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        TestUtil.idleUntil(() -> map[0] != null && map[0].getMarkers().size() == 3);
        // One of the markers sits at the latitude of the fix taken while the saved form was open.
        assertTrue(map[0].getMarkers().stream().anyMatch(marker -> marker.getPosition().latitude == 37.8901));
    }

    @Test
    public void projectTabViewShowsTheRecordAndNewRecordLinksIt() {
        SplashActivity splash = signedIn("Meadow Survey");
        Screen<ObservationListActivity> history = history(splash);
        ListView records = history.activity.findViewById(R.id.listProject);
        // Signing in to this project fills the project tab with the project's two records.
        assertEquals(2, records.getAdapter().getCount());
        assertEquals("Quercus agrifolia", text(records.getAdapter().getView(1, null, records), R.id.title));

        clickRow(records, 1);
        // The neutral button of a project record opens it for viewing in the project observation
        // form.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        Screen<FormActivity> view = opened(history.activity, FormActivity.class);
        assertEquals("projectObservation", view.intent.getStringExtra("formId"));
        assertEquals("102", summary(row(view.activity, "Record number")));
        assertEquals("VPS-0042", summary(row(view.activity, "Voucher number")));
        tap(row(view.activity, "Voucher number"));
        // The project record form is read-only as well.
        assertEquals(splash.getString(R.string.toast_readOnlyForm), ShadowToast.getTextOfLatestToast());
        save(view, history.activity);

        clickRow(records, 1);
        // The positive button starts a new observation linked to the chosen record.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Screen<FormActivity> form = opened(history.activity, FormActivity.class);
        View linked = row(form.activity, "Linked project observation");
        assertEquals("Quercus agrifolia 2024-05-03 15:05:00", summary(linked));
        // The link item is the first child of the form container.
        assertEquals(0, ((ViewGroup) linked.getParent()).indexOfChild(linked));
        save(form, history.activity);
        ListView list = history.activity.findViewById(R.id.list);
        // A linked observation's timestamp line starts with the record number where an unlinked
        // one shows "none".
        assertEquals("102 / new, moments ago", text(list.getAdapter().getView(0, null, list), R.id.timestamp));
    }

    @Test
    public void recordSavedWhileTheHistoryIsPausedCountsForUploadOnResume() {
        SplashActivity splash = signedIn("Meadow Survey");
        tap(splash.findViewById(R.id.button_observationHistory));
        Intent intent = shadowOf(splash).getNextStartedActivityForResult().intent;
        // Built through a controller instead of `opened`, so that the test can pause and resume
        // the history screen.
        ActivityController<ObservationListActivity> history = Robolectric.buildActivity(ObservationListActivity.class, intent).setup();
        clickRow(history.get().findViewById(R.id.listProject), 1);
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Screen<FormActivity> form = opened(history.get(), FormActivity.class);
        // Paused before the form's result arrives, so the count can only be brought up to date on
        // resume.
        history.pause();
        save(form, history.get());
        history.resume();
        TextView upload = history.get().findViewById(R.id.button_uploadNow);
        assertEquals("Upload now (1)", upload.getText().toString());
        assertTrue(upload.isEnabled());
    }

    // ---------------------------------------------------------------------------------------
    // Upload

    @Test
    public void uploadNowAsksThenSendsEveryDirtyObservationWithItsFiles() throws Exception {
        SplashActivity splash = signedIn("Creek Restoration");
        Screen<FormActivity> form = newObservation(splash);
        takePicture(form.activity, row(form.activity, "Photo"), 400, 300);
        // Notes with non-ASCII characters check that the text survives the upload unchanged.
        edit(form.activity, "Notes", "Südhang – Felsband’");
        save(form, splash);
        save(newObservation(splash), splash);

        tap(splash.findViewById(R.id.button_uploadNow));
        // Tapping Upload now asks first, counting every dirty observation.
        assertEquals("Upload 2 observations now?", message(TestUtil.latestDialog()));
        upload();
        ObservationHelper observations = splash.getObservationHelper();
        // The server numbers the uploads in the order they were saved, starting at 1001; 1 and 2
        // are the local ids.
        assertEquals("1001", observations.getSeqNum(1));
        assertEquals("1002", observations.getSeqNum(2));
        assertFalse(observations.getDirty(1));
        // The one photo of the first observation is stored by the server next to its JSON.
        assertEquals(1, new File(serverState, "uploads/1001/files").list().length);
        // Read as UTF-8, the stored notes must match the typed text exactly.
        String stored = new String(Files.readAllBytes(new File(serverState, "uploads/1001/upload.json").toPath()), StandardCharsets.UTF_8);
        assertEquals("Südhang – Felsband’", new JSONObject(stored).getJSONObject("record").getString("notes"));
        TextView button = splash.findViewById(R.id.button_uploadNow);
        assertEquals("Upload now (0)", button.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void notificationStopScreenStopsTheUpload() throws InterruptedException {
        SplashActivity splash = signedIn("Creek Restoration");
        for (int i = 0; i < 4; i++) {
            save(newObservation(splash), splash);
        }
        tap(splash.findViewById(R.id.button_uploadNow));
        // Only confirms; the service is started by hand on the next line, while `upload()` would
        // wait for all four.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        startUploadService();
        // Waits until at least one of the four is sent, so the service is in the middle of its
        // work.
        TestUtil.idleUntil(() -> splash.getObservationHelper().getDirtyCount() < 4);

        // While uploading, the service posts an ongoing notification under id 2002.
        Notification progress = shadowOf(notifications()).getNotification(2002);
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // At most three of the four can be reported as done at this point.
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Uploaded [0-3] of 4"));
        // The notification's content intent opens the screen that asks whether to stop the upload.
        Intent stopScreen = shadowOf(progress.contentIntent).getSavedIntent();
        MaybeStopUploadServiceActivity stop = Robolectric.buildActivity(MaybeStopUploadServiceActivity.class, stopScreen).setup().get();
        assertEquals(splash.getString(R.string.dialog_title_cancelUpload), title(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(stop.isFinishing());
        // Unstopped, the three left would be sent in 750 ms (a pause of 250 ms follows each).
        Thread.sleep(900);
        // Unstopped, all four would be sent and none left dirty; at least two still dirty shows
        // the service stopped well short of that.
        assertTrue(splash.getObservationHelper().getDirtyCount() >= 2);
        // Stopping takes the progress notification down as well.
        assertNull(shadowOf(notifications()).getNotification(2002));
    }

    @Test
    public void uploadWithoutUserOrNetworkReportsTheError() {
        SplashActivity splash = TestUtil.startSplash();
        save(newObservation(splash), splash);
        tap(splash.findViewById(R.id.button_uploadNow));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // A guest has no user to upload as, so the error dialog shows and no service is started.
        assertEquals(splash.getString(R.string.error_uploadNoUser), message(TestUtil.latestDialog()));

        ConnectivityManager connectivity = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the upload is refused before any service is started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(splash.findViewById(R.id.button_uploadNow));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(splash.getString(R.string.error_uploadNoNetwork), message(TestUtil.latestDialog()));
        // Neither refusal started a service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void uploadWithoutTokenTakesItsProgressDown() {
        SplashActivity splash = TestUtil.startSplash();
        save(newObservation(splash), splash);
        // A username without a sign-in gives the upload a user but no token, so the service does
        // start.
        EvbeviaUserUtil.setUsername(splash, "alice@localhost");
        tap(splash.findViewById(R.id.button_uploadNow));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        startUploadService();
        // The service posts id 2003 and by then has taken down its progress notification.
        TestUtil.idleUntil(() -> shadowOf(notifications()).getNotification(2003) != null);
        assertNull(shadowOf(notifications()).getNotification(2002));
    }

    @Test
    public void uploadRefusedByTheServerLeavesTheObservationDirty() throws IOException {
        SplashActivity splash = signedIn("Creek Restoration");
        save(newObservation(splash), splash);
        // A restarted server has forgotten the session and refuses the app's token.
        server.stop();
        // Same port and same state folder, so only the server's session is lost.
        server = StubServer.start(8765, new File("stubs/server/data"), serverState);
        tap(splash.findViewById(R.id.button_uploadNow));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        startUploadService();
        // Waiting first for the progress notification to appear keeps the next wait from passing
        // before the service has begun.
        TestUtil.idleUntil(() -> shadowOf(notifications()).getNotification(2002) != null);
        TestUtil.idleUntil(() -> shadowOf(notifications()).getNotification(2002) == null);
        // The refused observation stays dirty and is still counted on the button.
        assertEquals(1, splash.getObservationHelper().getDirtyCount());
        assertEquals("Upload now (1)", ((TextView) splash.findViewById(R.id.button_uploadNow)).getText().toString());
    }

    @Test
    public void uploadedObservationComesBackInTheProjectTabAfterARefresh() {
        SplashActivity splash = signedIn("Creek Restoration");
        Screen<FormActivity> form = newObservation(splash);
        choosePlant(form.activity, "Quercus");
        save(form, splash);
        tap(splash.findViewById(R.id.button_uploadNow));
        upload();

        tap(splash.findViewById(R.id.username));
        // The username dialog's neutral button, then the confirmation, starts a refresh of the
        // project's records.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.finishRefresh();
        ListView records = history(splash).activity.findViewById(R.id.listProject);
        assertEquals(1, records.getAdapter().getCount());
        View row = records.getAdapter().getView(0, null, records);
        assertEquals("Quercus agrifolia", text(row, R.id.title));
        // The record the server now returns is the uploaded observation, numbered 1001.
        assertTrue(text(row, R.id.timestamp).startsWith("1001 / 1001"));
    }

    // ---------------------------------------------------------------------------------------
    // Steps

    /** An activity started for a result, with the intent that started it. */
    private static final class Screen<T extends Activity> {
        /**
         * The activity built from `intent` and already set up.
         */
        final T activity;
        /**
         * The intent the parent recorded as started for a result; `returnTo` needs this same
         * intent so Robolectric can match the request code of the start.
         */
        final Intent intent;

        Screen(T activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        /** Hands this screen's result to the screen that started it. */
        void returnTo(Activity parent) {
            // Passes on whatever result code and data the screen set before finishing; if none was
            // set, the parent gets the shadow's defaults.
            shadowOf(parent).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            // Idles so the parent's `onActivityResult` work has run before the caller asserts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends Activity> Screen<T> opened(Activity from, Class<T> type) {
        // Consumes the next recorded started-for-result intent, so every call needs a new start;
        // otherwise the intent is null and the call fails.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // `setup()` runs create, start and resume on the new activity before it is returned.
        return new Screen<>(Robolectric.buildActivity(type, intent).setup().get(), intent);
    }

    /** Signs in as alice and chooses the project on the splash screen. */
    private static SplashActivity signedIn(String project) {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        // The organization is chosen only when the sign-in did not already select the one the
        // projects belong to.
        if (!"org-valley".equals(EvbeviaUserUtil.getOrganizationId(splash))) {
            tap(splash.findViewById(R.id.organization));
            pick(TestUtil.latestDialog(), "Valley Plant Society");
        }
        tap(splash.findViewById(R.id.project));
        pick(TestUtil.latestDialog(), project);
        return splash;
    }

    /** New Observation on the splash screen (past the guest warning), the form it opens. */
    private static Screen<FormActivity> newObservation(SplashActivity splash) {
        tap(splash.findViewById(R.id.button_newObservation));
        // `latestDialog` may be null or an older dialog already closed, so only a showing one, the
        // guest warning, is confirmed.
        if (TestUtil.latestDialog() != null && TestUtil.latestDialog().isShowing()) {
            TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        return opened(splash, FormActivity.class);
    }

    /**
     * Taps save, asserts the form finished, meaning no required item was missing, and hands its
     * result to `parent`.
     */
    private static void save(Screen<FormActivity> form, Activity parent) {
        tap(form.activity.findViewById(R.id.button_save));
        assertTrue(form.activity.isFinishing());
        form.returnTo(parent);
    }

    /** The values of a stored observation as JSON text. */
    private static String saved(BaseActivity activity, long id) {
        // `id` is the local id of the stored observation, starting at 1 for the first save of a
        // test.
        return activity.getObservationHelper().get(id).getFormItemValuesAsJson();
    }

    private static Screen<ObservationListActivity> history(SplashActivity splash) {
        tap(splash.findViewById(R.id.button_observationHistory));
        return opened(splash, ObservationListActivity.class);
    }

    /**
     * Searches the plant screen and takes the first hit, e.g. "Quercus" gives Quercus agrifolia in
     * these tests.
     */
    private static void choosePlant(Activity form, String search) {
        tap(row(form, "Plant"));
        Screen<PlantActivity> plants = opened(form, PlantActivity.class);
        ((EditText) plants.activity.findViewById(R.id.search)).setText(search);
        clickRow(plants.activity.findViewById(R.id.plant_list), 0);
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        plants.returnTo(form);
    }

    /** Plays the camera app: it writes a JPEG to the FileProvider URI it was given. */
    private static void takePicture(Activity form, View photo, int width, int height) throws IOException {
        tap(photo);
        // In the source dialog the positive button picks the camera.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app hands the camera a content URI, so the picture is written through the content
        // resolver.
        assertEquals("content", output.getScheme());
        writeJpeg(form.getContentResolver().openOutputStream(output), width, height);
        // The result carries no data because the picture is already at the EXTRA_OUTPUT location.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // The summary shows the stored size such as "1600x1200" only once the picture has been
        // processed, so the test polls for the "x".
        TestUtil.idleUntil(() -> summary(photo).contains("x"));
    }

    private static void writeJpeg(OutputStream out, int width, int height) throws IOException {
        // Try-with-resources closes the passed stream even when compressing fails.
        try (OutputStream stream = out) {
            // An all-blank bitmap at JPEG quality 90; only its width and height matter to the
            // tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    /** Taps the item (if given) and plays the recorder app: it hands back a content URI of its clip. */
    private static void record(Activity form, View voice, int bytes) throws IOException {
        if (voice != null) {
            tap(voice);
        }
        Intent recording = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recording.getAction());
        // The clip is written into the app's FileProvider folder so that `getUriForFile` can make
        // a content URI for it.
        File clip = new File(FileUtil.getStorageDir(form, "fileprovider"), "clip.mp3");
        Files.write(clip.toPath(), new byte[bytes]);
        Uri uri = FileProvider.getUriForFile(form, "org.evbevia.observerpro.fileprovider", clip);
        shadowOf(form).receiveResult(recording, Activity.RESULT_OK, new Intent().setData(uri));
        // Once the app has handled the result, the clip no longer exists at its place; the stored
        // observation keeps its own file.
        assertFalse(clip.exists());
    }

    /** Confirms the asked upload, runs the started UploadService and waits until nothing is dirty. */
    private static void upload() {
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        startUploadService();
        // A separate helper on the application context polls the stored observations the service
        // changes; it is closed again after the wait.
        ObservationHelper observations = new ObservationHelper(RuntimeEnvironment.getApplication());
        // The service ends by taking down its progress notification.
        TestUtil.idleUntil(() -> observations.getDirtyCount() == 0 && shadowOf(notifications()).getNotification(2002) == null);
        observations.onDestroy();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Consumes the next recorded service intent, checks that it targets UploadService, and runs
     * create and then `startCommand` with flags 0 and start id 1.
     */
    private static void startUploadService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
    }

    /** A GPS fix, 5 s after the previous one (the interval the app asks for). */
    private static void fix(double latitude, double longitude) {
        // Moves the clock forward first, so each fix has a later time and elapsed realtime than
        // the previous one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 5 m.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to every GPS listener the app registered; idling runs their callbacks.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an EditText item, types the text and confirms; returns the dialog's input type. */
    private static int edit(Activity form, String title, String text) {
        tap(row(form, title));
        AlertDialog dialog = TestUtil.latestDialog();
        // The input type is read before typing, since confirming closes the dialog.
        int inputType = ((EditText) dialog.findViewById(R.id.edittext)).getInputType();
        type(dialog, text);
        return inputType;
    }

    private static void type(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.edittext)).setText(text);
        TestUtil.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The form item (the child of a form container) whose title is the given text. */
    private static View row(Activity activity, String title) {
        // Matches only TextViews with the title id, so a summary showing the same text is not
        // taken for the title.
        View view = find(activity.getWindow().getDecorView(), title, R.id.title);
        assertNotNull("no item " + title, view);
        // Climbs from the title to the direct child of the nearest form container, which is the
        // category's own container for items inside a category.
        while (((View) view.getParent()).getId() != R.id.form_container) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text, int id) {
        // An id of 0 matches any TextView. The search is depth-first and returns the first hit in
        // child order, or null when nothing matches.
        if (view instanceof TextView && (id == 0 || view.getId() == id) && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String summary(View row) {
        return text(row, R.id.summary);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the entry of a dialog's list that shows the given text. */
    private static void pick(AlertDialog dialog, String text) {
        // Builds each entry's view from the adapter and searches it for the text, since entries
        // may be nested layouts.
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text, 0) != null) {
                clickRow(list, i);
                return;
            }
        }
        // Fails the test when no entry shows the text.
        throw new AssertionError("no entry " + text);
    }

    private static void clickRow(ListView list, int position) {
        // The clicked view is built by the adapter rather than taken from the screen; the item
        // listener gets its position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        // `performClick` runs the click listener at once, and idling then runs what it posted,
        // such as dialogs and started screens.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
