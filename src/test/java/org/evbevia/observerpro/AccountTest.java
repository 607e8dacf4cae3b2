/*
 * Robolectric tests, run with native graphics so bitmaps are real, that drive SplashActivity
 * through sign-in, refresh, sign-out and the choice of organization and project. Results are read
 * three ways: from the text of each block's summary, from the rows of the refresh dialog, and from
 * what EvbeviaUserUtil and the caches stored. The helpers idle the main looper after every click,
 * because the dialogs appear only once queued work has run. Most tests begin with TestUtil.signIn,
 * which returns the finished refresh dialog.
 */
package org.evbevia.observerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.evbevia.observerpro.data.PlantPhotos;
import org.evbevia.observerpro.data.ProjectObservations;
import org.evbevia.observerpro.model.Project;
import org.evbevia.observerpro.modules.FormHelper;
import org.evbevia.observerpro.modules.HelpHelper;
import org.evbevia.observerpro.modules.PlantHelper;
import org.evbevia.observerpro.refresh.RefreshList;
import org.evbevia.observerpro.refresh.tasks.UnpackBundledPlantDatabase;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.evbevia.observerpro.util.HttpUtil2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;


/** The splash screen's account jobs against the server stand-in: sign in, refresh, sign out, choices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends WithServer {
    /**
     * Each block holds its own R.id.summary view, so the lookup is scoped to the block and not to
     * the whole activity.
     */
    private static String summary(SplashActivity splash, int block) {
        return ((TextView) splash.findViewById(block).findViewById(R.id.summary)).getText().toString();
    }

    /** Connects the device to a wifi network, as NetworkUtil.isWifiConnected reads it. */
    private static void connectWifi(Context context) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        // The connection info is set on the WifiManager taken from the application context.
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Searches depth first and returns the first RecyclerView in pre-order, or null if there is
     * none. For a view that is not a ViewGroup, the loop condition fails at once.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The refresh dialog's rows as the user reads them: task message to status text. */
    private static Map<String, String> rows(AlertDialog refresh) {
        // The list is found by searching the whole dialog window rather than by an id.
        RecyclerView list = findList(refresh.getWindow().getDecorView());
        RecyclerView.Adapter adapter = list.getAdapter();
        // A LinkedHashMap keeps the rows in list order. Rows with the same message would merge
        // into one entry, so size counts distinct messages.
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, outside any layout pass, so
            // every row is read, including rows the dialog never laid out. This assumes the
            // adapter serves view type 0.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.put(((TextView) holder.itemView.findViewById(R.id.message)).getText().toString(),
                    ((TextView) holder.itemView.findViewById(R.id.status)).getText().toString());
        }
        return rows;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the block, then the list item with that label. */
    private static void pick(SplashActivity splash, int block, String label) {
        splash.findViewById(block).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looks for the label in R.id.line1 first and then in android.R.id.text1, so list items
        // built from either layout can be matched.
        ListView list = TestUtil.latestDialog().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView builds a new item view. performItemClick with that view
            // fires the dialog's item listener just as a tap would.
            View item = adapter.getView(i, null, list);
            TextView text = item.findViewById(R.id.line1);
            if (text == null) {
                text = item.findViewById(android.R.id.text1);
            }
            if (label.equals(text.getText().toString())) {
                list.performItemClick(item, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item text equals the label, which fails the calling test.
        throw new AssertionError("no item " + label);
    }

    /** Signed in: sign-out dialog, its Refresh button, then OK. Returns the finished refresh dialog. */
    private static AlertDialog refresh(SplashActivity splash) {
        // While signed in, tapping the username block opens a dialog whose neutral button starts a
        // refresh. The confirmation message is checked before OK is pressed.
        splash.findViewById(R.id.username).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog start = TestUtil.latestDialog();
        assertEquals(splash.getString(R.string.dialog_message_startRefresh), message(start));
        TestUtil.click(start, DialogInterface.BUTTON_POSITIVE);
        return TestUtil.finishRefresh();
    }

    @Test
    public void signInListsEveryTaskAndShowsUserOrganizationProjectAndBranding() {
        SplashActivity splash = TestUtil.startSplash();
        connectWifi(splash);
        AlertDialog refresh = TestUtil.signIn(splash, "alice@localhost", "secret1");

        Map<String, String> rows = rows(refresh);
        // 13 is the number of tasks in a sign-in refresh. Each must report a status starting with
        // "[Finished" once wifi is connected, and the dialog must have closed itself.
        assertEquals(13, rows.size());
        for (Map.Entry<String, String> row : rows.entrySet()) {
            assertTrue(row.toString(), row.getValue().startsWith("[Finished"));
        }
        assertTrue(rows.containsKey(splash.getString(R.string.refresh_download_plant_photos)));
        assertFalse(refresh.isShowing());

        assertEquals("alice@localhost", EvbeviaUserUtil.getUsername(splash));
        assertEquals("alice@localhost", summary(splash, R.id.username));
        String organizationId = EvbeviaUserUtil.getOrganizationId(splash);
        // The expected names come from what was stored, so the test holds whichever organization
        // and project sign-in selected.
        assertEquals(EvbeviaUserUtil.getOrganization(splash, organizationId).getName(), summary(splash, R.id.organization));
        assertEquals(EvbeviaUserUtil.getProject(splash, EvbeviaUserUtil.getProjectId(splash)).getName(), summary(splash, R.id.project));

        // The splash image is 480x240 with a 400x120 band on white: auto-crop keeps the band.
        BitmapDrawable branding = (BitmapDrawable) ((ImageView) splash.findViewById(R.id.branding)).getDrawable();
        assertEquals(400, branding.getBitmap().getWidth());
        assertEquals(120, branding.getBitmap().getHeight());
    }

    @Test
    public void plainSplashImageIsShownWhole() throws Exception {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        String splashUrl = EvbeviaUserUtil.getOrganization(splash, EvbeviaUserUtil.getOrganizationId(splash)).getSplashUrl();
        Bitmap plain = Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.WHITE);
        // HttpCache.get gives the cache file for the splash URL. Writing over it replaces the
        // image that sign-in downloaded, so the next SplashActivity loads the all-white one.
        try (OutputStream out = new FileOutputStream(new HttpUtil2.HttpCache(splash).get(Uri.parse(splashUrl)))) {
            plain.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        SplashActivity again = TestUtil.startSplash();
        Bitmap branding = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.branding)).getDrawable()).getBitmap();
        // An image with no band in it keeps its full 480x240 size instead of being cropped.
        assertEquals(480, branding.getWidth());
        assertEquals(240, branding.getHeight());
    }

    @Test
    public void createOrResetAccountOpensBrowser() {
        SplashActivity splash = TestUtil.startSplash();
        Uri account = Uri.parse(splash.getString(R.string.config_url_createOrResetAccount));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Robolectric's PackageManager resolves no activity by default. A browser entry is
        // therefore registered for exactly this VIEW intent, so that it can start.
        shadowOf(splash.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, account), browser);

        splash.findViewById(R.id.username).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestUtil.latestDialog().findViewById(R.id.button_createOrResetAccount).performClick();

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(account, started.getData());
    }

    @Test
    public void signOutClearsUserOrganizationProjectAndToken() {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        splash.findViewById(R.id.username).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While signed in, the positive button of the username dialog signs the user out.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertFalse(EvbeviaUserUtil.hasUsername(splash));
        assertNull(EvbeviaUserUtil.getOrganizationId(splash));
        assertNull(EvbeviaUserUtil.getProjectId(splash));
        assertNull(EvbeviaUserUtil.getApiToken(splash));
        assertEquals(splash.getString(R.string.default_username), summary(splash, R.id.username));
        assertEquals(splash.getString(R.string.default_organization), summary(splash, R.id.organization));
        assertEquals(splash.getString(R.string.default_project), summary(splash, R.id.project));
    }

    @Test
    public void refreshRunsAllTasksAgainWithStoredToken() {
        SplashActivity splash = TestUtil.startSplash();
        connectWifi(splash);
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        String token = EvbeviaUserUtil.getApiToken(splash);

        Map<String, String> rows = rows(refresh(splash));
        // The token row is removed after it is checked, so the loop below checks only the
        // remaining rows.
        assertEquals("[Already signed in]", rows.remove(splash.getString(R.string.refresh_get_api_token)));
        // The plant database is unchanged on the server: If-Modified-Since is answered 304.
        assertEquals("[Not modified]", rows.get(splash.getString(R.string.refresh_download_plant_database)));
        for (Map.Entry<String, String> row : rows.entrySet()) {
            assertTrue(row.toString(), row.getValue().startsWith("[Finished") || row.getValue().equals("[Not modified]"));
        }
        // The same token is still stored, which shows that refresh reused it instead of signing in
        // again.
        assertEquals(token, EvbeviaUserUtil.getApiToken(splash));
        assertEquals("alice@localhost", summary(splash, R.id.username));
    }

    @Test
    public void setupTaskCancelledWhileItRunsStaysToDo() throws InterruptedException {
        SplashActivity splash = TestUtil.startSplash();
        Thread[] worker = new Thread[1];
        // The overridden task blocks on the worker thread until it is cancelled, so the cancel is
        // certain to arrive while the task is running.
        UnpackBundledPlantDatabase task = new UnpackBundledPlantDatabase(splash) {
            @Override
            protected boolean doTaskInBackground() {
                worker[0] = Thread.currentThread();
                // Polls isCancelled every 5 ms. The InterruptedException is swallowed so that the
                // loop checks the flag again instead of leaving early.
                while (!isCancelled()) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // cancel() interrupts this thread
                    }
                }
                // The real work still runs after the cancel; the assertion expects the task not to
                // be marked finished despite this.
                return super.doTaskInBackground();
            }
        };
        new RefreshList(splash).queue(task).start();
        // The negative button of the dialog that start opened cancels the refresh.
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Waits until the worker has actually entered doTaskInBackground, then joins it, so
        // getJustOnceFinished is read after the task has returned.
        TestUtil.idleUntil(() -> worker[0] != null);
        worker[0].join();
        assertFalse(task.getJustOnceFinished());
    }

    @Test
    public void chooseOrganizationListsLogosAndSelectsItsFirstProject() {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        splash.findViewById(R.id.organization).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = TestUtil.latestDialog().getListView();
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View item = list.getAdapter().getView(i, null, list);
            BitmapDrawable logo = (BitmapDrawable) ((ImageView) item.findViewById(R.id.photo)).getDrawable();
            // Both organization entries show a logo that is 96 pixels wide.
            assertEquals(96, logo.getBitmap().getWidth());
        }
        TestUtil.latestDialog().dismiss();

        // Picks whichever organization is not current, so the pick is certain to change it. The
        // project block must then show that organization's first project.
        boolean valley = "org-valley".equals(EvbeviaUserUtil.getOrganizationId(splash));
        pick(splash, R.id.organization, valley ? "Coast Dune Keepers" : "Valley Plant Society");
        assertEquals(valley ? "Coast Dune Keepers" : "Valley Plant Society", summary(splash, R.id.organization));
        assertEquals(valley ? "Dune Watch" : "Meadow Survey", summary(splash, R.id.project));
    }

    @Test
    public void chooseProjectListsOrganizationProjectsAndRelabelsBlock() {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        // Selecting this organization first fixes which two projects the project list must show.
        pick(splash, R.id.organization, "Valley Plant Society");
        splash.findViewById(R.id.project).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter items = TestUtil.latestDialog().getListView().getAdapter();
        assertEquals(Arrays.asList("Meadow Survey", "Creek Restoration"),
                Arrays.asList(items.getItem(0).toString(), items.getItem(1).toString()));
        TestUtil.latestDialog().dismiss();

        // Picks the project that is not current, so the relabelled block proves the choice took
        // effect.
        String other = "Meadow Survey".equals(summary(splash, R.id.project)) ? "Creek Restoration" : "Meadow Survey";
        pick(splash, R.id.project, other);
        assertEquals(other, summary(splash, R.id.project));
        Project project = EvbeviaUserUtil.getProject(splash, EvbeviaUserUtil.getProjectId(splash));
        assertEquals(other, project.getName());
    }

    @Test
    public void signedOutBlocksAskForSignIn() {
        SplashActivity splash = TestUtil.startSplash();
        // While signed out, each of these blocks answers a tap with the sign-in-required dialog,
        // and its positive button closes it.
        for (int block : new int[] {R.id.organization, R.id.project, R.id.offlineMaps}) {
            splash.findViewById(block).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = TestUtil.latestDialog();
            assertEquals(splash.getString(R.string.dialog_message_signInRequired), message(dialog));
            TestUtil.click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void signInStoresWhatLaterJobsRead() throws Exception {
        SplashActivity splash = TestUtil.startSplash();
        connectWifi(splash);
        TestUtil.signIn(splash, "alice@localhost", "secret1");

        // Observations, form files, plant lists, the cached help page, the map cache entries and
        // the regions are all checked after one sign-in, because later screens read each of them.
        ProjectObservations observations = new ProjectObservations(splash, false);
        long[] ids = observations.getIds("proj-meadow");
        assertEquals(2, ids.length);
        assertEquals("101", observations.getJson(ids[0]).getString("seq_num"));
        observations.close();
        for (String formId : new String[] {"projectObservation", "plantSurvey", "plantDetail"}) {
            assertTrue(formId, FormHelper.getFormFile(splash, formId).isFile());
        }
        assertEquals(2, EvbeviaUserUtil.getPlantLists(splash).size());
        assertEquals(5, EvbeviaUserUtil.getPlantList(splash, "pl-natives").size());
        assertTrue(new HttpUtil2.HttpCache(splash).has(HelpHelper.getHelpUri(splash)));
        assertEquals(2, EvbeviaUserUtil.getMapCacheEntries(splash).size());
        assertNotNull(EvbeviaUserUtil.getOrganizationRegions(splash, "org-valley"));

        // The server's plant database has 15 plants (the bundled one 12), each photo now on the device.
        PlantPhotos photos = new PlantPhotos(splash);
        int plants = 0;
        // Counts every photo id the plant data yields. A plant whose photoId is null has no photo
        // to fetch; any other id must already be stored on the device.
        for (Iterator<String> photoIds = PlantHelper.getAllPhotoIds(splash); photoIds.hasNext(); plants++) {
            PlantPhotos.PlantPhoto photo = photos.get(photoIds.next());
            assertTrue(photo.photoId() == null || photo.has());
        }
        assertEquals(15, plants);
    }

    @Test
    public void signInSendsThePasswordOutsideTheUrl() {
        // Each GET the app makes asks the default ResponseCache with its whole url first.
        List<URI> requests = new CopyOnWriteArrayList<>();
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                requests.add(uri);
                // Returning null from get is a cache miss, so each request still goes to the
                // server; returning null from put stores nothing.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            SplashActivity splash = TestUtil.startSplash();
            TestUtil.signIn(splash, "alice@localhost", "secret1");
            assertEquals("alice@localhost", EvbeviaUserUtil.getUsername(splash));
        } finally {
            // The default is cleared in finally so that later tests do not inherit the recording
            // cache.
            ResponseCache.setDefault(null);
        }
        // The signin call appears among the recorded URLs, but the password appears in none of
        // them.
        assertTrue(requests.toString().contains("what=signin"));
        assertFalse(requests.toString().contains("secret1"));
    }

    @Test
    public void wrongPasswordFailsSignInAndStaysSignedOut() {
        SplashActivity splash = TestUtil.startSplash();
        Map<String, String> rows = rows(TestUtil.signIn(splash, "alice@localhost", "wrong"));

        // With a wrong password, the token task fails with a signIn error and the tasks that need
        // a token report "[Needs sign in]".
        assertTrue(rows.get(splash.getString(R.string.refresh_get_api_token)).startsWith("[Error: signIn"));
        assertEquals("[Needs sign in]", rows.get(splash.getString(R.string.refresh_get_organizations)));
        // Without wifi the downloads wait for it.
        assertEquals("[Needs wifi connection]", rows.get(splash.getString(R.string.refresh_download_plant_database)));
        assertFalse(EvbeviaUserUtil.hasUsername(splash));
        assertNull(EvbeviaUserUtil.getApiToken(splash));
        assertEquals(splash.getString(R.string.default_username), summary(splash, R.id.username));
    }

    @Test
    public void refreshWithTokenServerDoesNotKnowFailsItsCalls() {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        // Replaces the stored token with one the server rejects. The calls that use it fail, yet
        // the user stays shown as signed in.
        EvbeviaUserUtil.setApiToken(splash, "expired");

        Map<String, String> rows = rows(refresh(splash));
        assertEquals("[Error: getOrganizationIds failed]", rows.get(splash.getString(R.string.refresh_get_organizations)));
        assertEquals("[Error: getMapCacheEntries failed]", rows.get(splash.getString(R.string.refresh_get_map_cache_entries)));
        assertEquals("alice@localhost", summary(splash, R.id.username));
    }
}
