/*
 * Drives the plant picker end to end under Robolectric: each test opens an observation form from
 * the splash screen, taps its Plant item, builds the plant list activity from the intent the form
 * started, and works it through its spinners, search box, rows and buttons. The chosen name goes
 * back through returnToForm, which replays the activity result into the form so the form item's
 * summary and photo can be checked. The fields form and plantRequest are shared state, so the
 * order of calls matters: openForm runs before openPlantList, and openPlantList before
 * returnToForm, because each reads what the previous one stored. Guest tests use only the bundled
 * data, while signed-in tests sign in on wifi against the port-8765 server. Preferences written by
 * the list carry its choices from one opening to the next.
 */
package org.evbevia.observerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.evbevia.observerpro.data.PlantPhotos;
import org.evbevia.observerpro.model.Project;
import org.evbevia.observerpro.modules.FormHelper;
import org.evbevia.observerpro.modules.PlantHelper;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;


/** The plant list opened from a form's Plant item, and the plant database and photos behind it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlantTest extends WithServer {
    /**
     * The form under test; openForm sets it, and every later openPlantList and returnToForm uses
     * it.
     */
    private FormHelper.FormActivity form;
    /**
     * The last request the form started for the plant list; returnToForm answers it with that same
     * intent.
     */
    private ShadowActivity.IntentForResult plantRequest;

    private FormHelper.FormActivity openForm(SplashActivity splash) {
        form = TestUtil.newObservation(splash);
        return form;
    }

    /**
     * Found by its title text, so this fails if the form has no item titled Plant.
     */
    private static View plantItem(Activity form) {
        return TestUtil.formItem(form, "Plant");
    }

    /** Taps the form's Plant item and runs the plant list it starts. */
    private PlantHelper.PlantActivity openPlantList() {
        plantItem(form).performClick();
        // The started intent is only recorded, not launched; the list is then built by hand from
        // it, so it receives the form's current taxon extra.
        plantRequest = shadowOf(form).getNextStartedActivityForResult();
        // setup runs create, start and resume, so the list is populated before the test touches
        // it.
        return Robolectric.buildActivity(PlantHelper.PlantActivity.class, plantRequest.intent).setup().get();
    }

    /** Hands the finished plant list's result back to the form, as Android does. */
    private String returnToForm(PlantHelper.PlantActivity plants) {
        // A result exists only once the list has called finish, so a list still open fails here
        // instead of handing back an old or empty result.
        assertTrue(plants.isFinishing());
        Intent result = shadowOf(plants).getResultIntent();
        // Delivered against the original request intent, so the form's result handling matches it
        // to its own request.
        shadowOf(form).receiveResult(plantRequest.intent, shadowOf(plants).getResultCode(), result);
        return result.getStringExtra("taxon");
    }

    /** A guest's plant list: splash, New observation, the bundled form's Plant item. */
    private PlantHelper.PlantActivity guestPlantList() {
        openForm(TestUtil.startSplash());
        return openPlantList();
    }

    private static ListView list(Activity plants) {
        return plants.findViewById(R.id.plant_list);
    }

    private static View row(Activity plants, int position) {
        ListView list = list(plants);
        // Asks the adapter for a fresh row view instead of reading laid-out children, so rows
        // beyond the visible area can be checked too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String line(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The top line of every row, in list order. */
    private static List<String> topLines(Activity plants) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list(plants).getAdapter().getCount(); i++) {
            // Drops the non-native marker (a no-break space and a star), so starred and plain
            // names compare alike; rows without it stay unchanged.
            lines.add(line(row(plants, i), R.id.line1).replace("\u00a0*", ""));
        }
        return lines;
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Spinner selection callbacks are posted, so the looper must run before the list reflects
        // the new choice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(Activity plants, String text) {
        ((EditText) plants.findViewById(R.id.search)).setText(text);
        // Filtering runs from a posted text change, so the looper is idled before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapRow(Activity plants, int position) {
        ListView list = list(plants);
        // The position also serves as the row id; the list's item click opens the detail dialog.
        list.performItemClick(row(plants, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int photoWidth(ImageView image) {
        Drawable drawable = image.getDrawable();
        // Anything other than a bitmap, including no drawable, reads as width 0, so a missing
        // photo is asserted as 0 instead of throwing.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    private static void connectWifi() {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Gives the shadow connection a network id, so the wifi manager reports a joined network.
        shadowOf(info).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static String[] typeItems(Activity plants) {
        Spinner spinner = plants.findViewById(R.id.spinnerType);
        // Copies the spinner's entries as strings so a test can compare the whole type menu in one
        // assertion.
        String[] items = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = spinner.getAdapter().getItem(i).toString();
        }
        return items;
    }

    /**
     * The downloaded list's names in the order the plant list shows them.
     */
    private static final List<String> WEEDS = List.of("Cortaderia selloana", "Foeniculum vulgare", "Hedera helix",
            "Taraxacum officinale");

    /** Signs bob in (one organization, one project: Dune Watch, list "Dune invaders") on wifi. */
    private static SplashActivity bobSignedIn() {
        // Wifi is set before the splash starts, so the refresh that sign-in triggers runs with a
        // connection.
        connectWifi();
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "bob@localhost", "secret2");
        return splash;
    }

    /** Ticks or unticks the one downloaded list, "Common weeds", in the custom-list dialog, then OK. */
    private static void toggleCustomList() {
        AlertDialog choice = TestUtil.latestDialog();
        ListView lists = choice.getListView();
        // Checks that exactly that one list is on offer before toggling row 0, so the toggle hits
        // the intended entry.
        assertEquals(1, lists.getAdapter().getCount());
        assertEquals("Common weeds", lists.getAdapter().getItem(0).toString());
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        TestUtil.click(choice, DialogInterface.BUTTON_POSITIVE);
    }

    /** What the plant list's preferences file holds on disk, where a restarted app reads it. */
    private static String savedPreferences(Context context) {
        try {
            // Reads the XML file itself, not SharedPreferences, to see what has actually reached
            // disk; writing can lag, so callers poll with idleUntil.
            return new String(Files.readAllBytes(new File(context.getDataDir(), "shared_prefs/PlantHelper.xml").toPath()));
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so a contains check just fails and the
            // polling goes on.
            return "";
        }
    }

    @Test
    public void plantListShowsRowsWithNamesAndPhotos() {
        PlantHelper.PlantActivity plants = guestPlantList();

        // A guest has the twelve bundled plants, listed in scientific-name order by default.
        assertEquals(12, list(plants).getAdapter().getCount());
        View poppy = row(plants, 3);
        assertEquals("Eschscholzia californica", line(poppy, R.id.line1));
        assertEquals("California poppy", line(poppy, R.id.line2));
        // 64 is the width of the bundled photo bitmap, so a non-zero width shows the photo loaded.
        assertEquals(64, photoWidth(poppy.findViewById(R.id.photo)));
        // a non-native plant gets a star; the plant with no photo a blank one; "NULL" no common name
        assertEquals("Foeniculum vulgare\u00a0*", line(row(plants, 4), R.id.line1));
        assertEquals("Lepechinia calycina", line(row(plants, 5), R.id.line1));
        assertEquals(0, photoWidth(row(plants, 5).findViewById(R.id.photo)));
        assertEquals("", line(row(plants, 7), R.id.line2));
    }

    @Test
    public void rowOpensDetailAndSelectReturnsItToTheForm() {
        PlantHelper.PlantActivity plants = guestPlantList();
        // Row 3 is the poppy in the default order.
        tapRow(plants, 3);

        AlertDialog detail = TestUtil.latestDialog();
        assertEquals("Eschscholzia californica", text(detail.findViewById(R.id.scientificName)));
        assertEquals("California poppy", text(detail.findViewById(R.id.commonName)));
        assertEquals("Photo \u00a92005 Jane Doe", text(detail.findViewById(R.id.photoCredit)));
        assertEquals("Papaveraceae", text(detail.findViewById(R.id.family)));
        assertEquals("perennial herb", text(detail.findViewById(R.id.lifeform)));
        assertEquals("Native", text(detail.findViewById(R.id.status)));
        assertEquals("Rarity: common", text(detail.findViewById(R.id.rarity)));
        assertEquals(64, photoWidth(detail.findViewById(R.id.photoLarge)));

        assertTrue(detail.findViewById(R.id.openOnEvbevia).isEnabled());
        detail.findViewById(R.id.openOnEvbevia).performClick();
        Intent browser = shadowOf(plants).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The space in the name is encoded as a plus in the page URL.
        assertEquals("http://localhost:8765/plant/Eschscholzia+californica", browser.getDataString());

        // The positive button chooses the plant; the list then finishes with that name as its
        // result.
        TestUtil.click(detail, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Eschscholzia californica", returnToForm(plants));

        View item = plantItem(form);
        // The summary joins the scientific name with the common name in parentheses.
        assertEquals("Eschscholzia californica (California poppy)", line(item, R.id.summary));
        assertEquals(64, photoWidth(item.findViewById(R.id.photo)));
    }

    @Test
    public void okReturnsTheCurrentChoice() {
        PlantHelper.PlantActivity plants = guestPlantList();
        tapRow(plants, 0);
        // Closing the detail with the negative button still leaves row 0 as the current choice,
        // which OK returns.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        plants.findViewById(R.id.button_save).performClick();
        assertEquals("Arctostaphylos pallida", returnToForm(plants));

        // reopened on that plant, OK hands it back unchanged
        plants = openPlantList();
        // The form passes its current value in the taxon extra, so the list reopens on it.
        assertEquals("Arctostaphylos pallida", plantRequest.intent.getStringExtra("taxon"));
        plants.findViewById(R.id.button_save).performClick();
        assertEquals("Arctostaphylos pallida", returnToForm(plants));
    }

    @Test
    public void searchFiltersOnBothNamesClearEmptiesAndUseReturnsText() {
        PlantHelper.PlantActivity plants = guestPlantList();
        View clear = plants.findViewById(R.id.button_clear_search);
        // Clear is disabled while the search box is empty.
        assertFalse(clear.isEnabled());

        search(plants, "sage");
        // Neither scientific name contains sage, so both match on their common names.
        assertEquals(List.of("Lepechinia calycina", "Salvia mellifera"), topLines(plants));
        search(plants, "SEMPER");
        // Upper-case input still matches, here on the scientific name, so matching ignores case.
        assertEquals(List.of("Sequoia sempervirens"), topLines(plants));
        search(plants, "zzz");
        assertEquals(0, list(plants).getAdapter().getCount());
        assertEquals(View.VISIBLE, plants.findViewById(R.id.listEmpty).getVisibility());

        clear.performClick();
        // The clear click posts its effect, so the looper runs before the box and list are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) plants.findViewById(R.id.search)).getText().toString());
        assertEquals(12, list(plants).getAdapter().getCount());

        search(plants, "Carex nova");
        // Use returns the search text itself, with no row chosen.
        plants.findViewById(R.id.button_use).performClick();
        assertEquals("Carex nova", returnToForm(plants));
        // With no common name to add, the summary is just the name.
        assertEquals("Carex nova", line(plantItem(form), R.id.summary));
    }

    @Test
    public void nameSpinnerPutsCommonNameFirstAndIsKept() {
        PlantHelper.PlantActivity plants = guestPlantList();
        // Position 1 of the name spinner puts common names first and sorts by them.
        select(plants, R.id.spinnerName, 1);

        List<String> lines = topLines(plants);
        // sorted by common name; the text NULL sorts as such but shows as an empty line
        assertEquals("Black sage", lines.get(0));
        assertEquals("", lines.get(6));
        assertEquals("Yellow bush lupine", lines.get(11));
        // The second line then carries the scientific name.
        assertEquals("Salvia mellifera", line(row(plants, 0), R.id.line2));

        // Cancel finishes without a result, but the spinner choice is saved, so the reopened list
        // starts in the same mode and order.
        plants.findViewById(R.id.button_cancel).performClick();
        plants = openPlantList();
        assertEquals(1, ((Spinner) plants.findViewById(R.id.spinnerName)).getSelectedItemPosition());
        assertEquals(lines, topLines(plants));
    }

    @Test
    public void recentListShowsChosenPlants() {
        PlantHelper.PlantActivity plants = guestPlantList();
        // Row 2 in the default order is Cortaderia selloana.
        tapRow(plants, 2);
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        returnToForm(plants);
        plants = openPlantList();
        // The first row for oak is Quercus agrifolia.
        search(plants, "oak");
        tapRow(plants, 0);
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        returnToForm(plants);

        plants = openPlantList();
        select(plants, R.id.spinnerType, 1);
        // Position 1 is Recent; the older choice comes first, so the rows are not shown newest
        // first.
        assertEquals(List.of("Cortaderia selloana", "Quercus agrifolia"), topLines(plants));
        // the type is kept too
        plants.findViewById(R.id.button_cancel).performClick();
        plants = openPlantList();
        // Two rows means the list reopened on Recent instead of All plants.
        assertEquals(2, list(plants).getAdapter().getCount());
    }

    @Test
    public void recentListKeepsTwentyNewestFirst() throws Exception {
        PlantHelper.PlantActivity plants = guestPlantList();
        JSONArray saved = new JSONArray();
        // Seeds a full recent list of twenty names, Taxon 0 at the front, committed at once so the
        // list reads it.
        for (int i = 0; i < 20; i++) {
            saved.put("Taxon " + i);
        }
        plants.getSharedPreferences("PlantHelper", Context.MODE_PRIVATE).edit()
                .putString("recentScientificNames", saved.toString()).commit();

        // Choosing a name already in the list moves it to the front instead of adding a duplicate.
        search(plants, "Taxon 7");
        plants.findViewById(R.id.button_use).performClick();
        returnToForm(plants);
        plants = openPlantList();
        // A new name goes in front and pushes the last entry, Taxon 19, off the end.
        search(plants, "Taxon 20");
        // No returnToForm here: the recent list is already written when Use is tapped.
        plants.findViewById(R.id.button_use).performClick();

        JSONArray recent = new JSONArray(plants.getSharedPreferences("PlantHelper", Context.MODE_PRIVATE)
                .getString("recentScientificNames", null));
        // Trace: after Taxon 7 the order is 7, 0 to 6, 8 to 19; after Taxon 20 it is 20, 7, 0 to
        // 6, 8 to 18, so index 19 holds Taxon 18.
        assertEquals(20, recent.length());
        assertEquals("Taxon 20", recent.getString(0));
        assertEquals("Taxon 7", recent.getString(1));
        assertEquals("Taxon 0", recent.getString(2));
        assertEquals("Taxon 18", recent.getString(19));
    }

    @Test
    public void projectListIsNamedByTheProject() {
        openForm(bobSignedIn());
        PlantHelper.PlantActivity plants = openPlantList();

        // The third entry carries the project's list name, and Custom list moves to fourth.
        assertArrayEquals(new String[]{"All plants", "Recent", "Dune invaders", "Custom list"}, typeItems(plants));
        select(plants, R.id.spinnerType, 2);
        // The project list includes a plant outside the downloaded weed list.
        assertEquals(List.of("Cortaderia selloana", "Foeniculum vulgare", "Hedera helix", "Lupinus arboreus"),
                topLines(plants));
    }

    @Test
    public void projectListWithoutNameGetsTheDefaultName() throws Exception {
        SplashActivity splash = TestUtil.startSplash();
        // Sets a project with a plant list but no list name straight into the user data, skipping
        // sign-in.
        EvbeviaUserUtil.setProjectList(splash, List.of(new Project(
                "{\"id\":\"p\",\"orgId\":\"o\",\"name\":\"P\",\"plantlist\":[\"Hedera helix\"]}")));
        EvbeviaUserUtil.setProjectId(splash, "p");
        openForm(splash);
        PlantHelper.PlantActivity plants = openPlantList();

        // A project list without a name is offered under the default label.
        assertArrayEquals(new String[]{"All plants", "Recent", "Project list", "Custom list"}, typeItems(plants));
        select(plants, R.id.spinnerType, 2);
        // a name not in the database is still listed
        assertEquals(List.of("Hedera helix"), topLines(plants));
    }

    @Test
    public void customListsAreChosenFromDownloadedListsAndKept() {
        SplashActivity splash = bobSignedIn();
        // a project without a plant list
        EvbeviaUserUtil.setProjectId(splash, null);
        openForm(splash);
        PlantHelper.PlantActivity plants = openPlantList();
        // With no project entry, position 2 is Custom list, which opens the choice dialog.
        select(plants, R.id.spinnerType, 2);
        toggleCustomList();

        // The ticked list is added as its own type entry and is shown at once.
        assertArrayEquals(new String[]{"All plants", "Recent", "Custom list", "List: Common weeds"}, typeItems(plants));
        assertEquals(WEEDS, topLines(plants));
        // Waits until the saved file names pl-weeds, so the reopened list reads the choice.
        TestUtil.idleUntil(() -> savedPreferences(splash).contains("pl-weeds"));

        plants.findViewById(R.id.button_cancel).performClick();
        PlantHelper.PlantActivity reopened = openPlantList();
        assertEquals(WEEDS, topLines(reopened));
        // Switching away and back to Custom list opens the dialog again; unticking removes the
        // list's entry.
        select(reopened, R.id.spinnerType, 0);
        select(reopened, R.id.spinnerType, 2);
        toggleCustomList();
        assertEquals(3, typeItems(reopened).length);
        // After removal the selection shows no rows.
        assertEquals(0, list(reopened).getAdapter().getCount());
        // Polls until the saved file no longer names pl-weeds.
        TestUtil.idleUntil(() -> !savedPreferences(splash).contains("pl-weeds"));
    }

    @Test
    public void customListIsRestoredWhereTheProjectEntryWas() {
        SplashActivity splash = bobSignedIn();
        openForm(splash);
        PlantHelper.PlantActivity plants = openPlantList();
        // With a project list, Custom list sits at position 3.
        select(plants, R.id.spinnerType, 3);
        toggleCustomList();
        assertArrayEquals(new String[]{"All plants", "Recent", "Dune invaders", "Custom list", "List: Common weeds"},
                typeItems(plants));
        assertEquals(WEEDS, topLines(plants));
        plants.findViewById(R.id.button_cancel).performClick();

        // without a project list the saved position is the list's own entry
        EvbeviaUserUtil.setProjectId(splash, null);
        openForm(splash);
        plants = openPlantList();
        // The list's entry was at index 4 with five entries; with four entries that index would be
        // out of range, yet the selection lands on the list's entry.
        assertEquals("List: Common weeds", ((Spinner) plants.findViewById(R.id.spinnerType)).getSelectedItem());
        assertEquals(WEEDS, topLines(plants));
    }

    @Test
    public void bundledPlantDataAtFirstStartServerDataAfterRefreshOnWifi() throws Exception {
        PlantHelper.PlantActivity plants = guestPlantList();
        // Before any refresh, a guest has the bundled data and this photo is absent.
        assertEquals(12, list(plants).getAdapter().getCount());
        PlantPhotos photos = new PlantPhotos(plants);
        assertFalse(photos.get("0000_0000-0001-0013").has());

        connectWifi();
        SplashActivity splash = TestUtil.startSplash();
        // Signing in on wifi refreshes the plant data and downloads photos before the refresh
        // dialog is closed.
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        assertTrue(photos.get("0000_0000-0001-0013").has());
        openForm(splash);
        plants = openPlantList();
        // The refreshed database holds fifteen plants instead of twelve.
        assertEquals(15, list(plants).getAdapter().getCount());
        search(plants, "Toyon");
        // The photo on the matching row comes from the download.
        assertEquals(64, photoWidth(row(plants, 0).findViewById(R.id.photo)));
    }

    @Test
    public void photoStoreFindsPhotosByIdWhateverTheirPath() {
        PlantPhotos photos = new PlantPhotos(RuntimeEnvironment.getApplication());
        PlantPhotos.PlantPhoto photo = photos.get("0000_0000-0001-0001");
        // putBytes stores the bytes in the photo's file and reports success.
        assertTrue(photo.putBytes(new byte[]{1, 2, 3}));

        // An archive path with a folder prefix and an upper-case extension gives the same id and
        // the same file.
        PlantPhotos.PlantPhoto zipped = photos.get("px0jpegs/0000_0000-0001-0001.JPG");
        assertEquals("0000_0000-0001-0001", zipped.photoId());
        assertEquals(photo.file(), zipped.file());
        assertTrue(zipped.has());
        // two levels of directories from the SHA-1 of the id
        File dir2 = photo.file().getParentFile();
        assertEquals(photos.dir(), dir2.getParentFile().getParentFile());
        // Each level is two lower-case hex characters.
        assertTrue(dir2.getName().matches("[0-9a-f]{2}") && dir2.getParentFile().getName().matches("[0-9a-f]{2}"));

        // Each accepted id shape maps to a photo URL; the id named other maps to none.
        assertEquals("https://calphotos.berkeley.edu/imgs/128x192/0000_0000/0001/0001.jpeg",
                photo.url().toString());
        assertEquals("https://www.evbevia.org/app/up/a_b/c/th/d.jpg", photos.get("a_b_c_th_d").url().toString());
        assertNull(photos.get("other").url());
        // The text NULL gets no file, so it never counts as present.
        assertNull(photos.get("NULL").file());
        assertFalse(photos.get("NULL").has());
        // A null id yields no bitmap instead of throwing.
        assertNull(photos.get(null).getBitmap());
        // Writing empty bytes for an id with no URL returns false.
        assertFalse(photos.get("other").putBytes(new byte[0]));
    }
}
