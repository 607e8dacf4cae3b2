/*
 * Tests the offline maps flow under Robolectric: a signed-in user opens the tileset selection
 * screen from the splash screen, ticks rows or map markers, and saves, which starts
 * DownloadService for the chosen tileset; the downloaded zip then feeds the tile provider of every
 * map. A local HTTP server on port 8765 serves a temporary copy of a data folder, so a test can
 * rewrite mapcaches.json, and the copy is restored after each test. Static helpers drive the
 * screen (open, row, toggle, mapTab) and write fixture files into the public Downloads folder. The
 * last tests check the rules underneath: tile merging across zips, placeholders, eviction and
 * refresh.
 */
package org.evbevia.observerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.evbevia.observerpro.model.MapCacheEntry;
import org.evbevia.observerpro.modules.OfflineTilesSelectionHelper.OfflineTilesSelectionActivity;
import org.evbevia.observerpro.services.DownloadService;
import org.evbevia.observerpro.util.DownloadedOfflineTiles;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

/** The splash screen's Offline maps block, its screen, the downloads and the tiles they give. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTilesTest {
    /**
     * One server shared by every test in the class; startServer starts it once and stopServer
     * stops it after the last test.
     */
    private static StubServer server;
    /** A copy of the server stand-in's data, so a test can change the server's list of tilesets. */
    private static File data;
    /**
     * The untouched bytes of mapcaches.json, read once. restoreServerList writes them back and
     * serverListOnly always filters from them, so one test's filter never carries into a later
     * call or test.
     */
    private static byte[] serverList;

    @BeforeClass
    public static void startServer() throws IOException {
        // Relative to the working directory; the whole tree is copied so that rewriting the list
        // never changes the checked-in files.
        Path from = new File("stubs/server/data").toPath();
        data = Files.createTempDirectory("server-data").toFile();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so createDirectories has always
            // run before a file is copied into that directory.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Maps each source path to the same relative place under the temporary copy.
                Path to = data.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Read from the copy after copying, so it matches exactly what the server starts out
        // serving.
        serverList = Files.readAllBytes(new File(data, "mapcaches.json").toPath());
        // The port must match the URL checked in saveEvictsAndQueuesTheDownloads; the second
        // temporary folder holds the server's own state, apart from the served data.
        server = StubServer.start(8765, data, Files.createTempDirectory("server-state").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void restoreServerList() throws IOException {
        // As an @After method this runs even when a test fails, so a filtered list never leaks
        // into the next test.
        Files.write(new File(data, "mapcaches.json").toPath(), serverList);
    }

    /** Has the server list only the tileset named, or none for null. */
    static void serverListOnly(String name) throws Exception {
        // Parses the saved original rather than the current file, so calling this twice in one
        // test never narrows an already filtered list.
        JSONArray all = new JSONArray(new String(serverList, "UTF-8"));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            // For a null name no entry matches, since equals(null) is false, so the written list
            // is an empty array.
            if (all.getJSONObject(i).getString("name").equals(name)) {
                kept.put(all.getJSONObject(i));
            }
        }
        // Only the served file changes; the app sees the new list on its next fetch, such as an
        // open or a refresh.
        Files.write(new File(data, "mapcaches.json").toPath(), kept.toString().getBytes("UTF-8"));
    }

    /** Puts a file into the public Downloads folder, as a user's own download. */
    static File downloaded(String name, byte[] content) throws IOException {
        // The same folder zipFile writes to; mkdirs is needed because the folder may not exist yet
        // in a fresh test environment.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        File file = new File(folder, name);
        // Overwrites any earlier file of the same name.
        Files.write(file.toPath(), content);
        return file;
    }

    static SplashActivity signedIn() {
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.signIn(splash, "alice@localhost", "secret1");
        return splash;
    }

    /** Taps the splash screen's Offline maps block and waits for the list to load. */
    static OfflineTilesSelectionActivity open(SplashActivity splash) {
        TestUtil.tap(splash, R.id.offlineMaps);
        // The splash screen only records the intent; Robolectric does not launch it, so the test
        // builds the activity from that intent and setup() runs it through create, start and
        // resume.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        OfflineTilesSelectionActivity screen =
                Robolectric.buildActivity(OfflineTilesSelectionActivity.class, intent).setup().get();
        awaitList(screen);
        return screen;
    }

    static void awaitList(OfflineTilesSelectionActivity screen) {
        // Both conditions are needed: the loading dialog must be closed and the list must have an
        // adapter before rows can be read.
        TestUtil.idleUntil(() -> !TestUtil.latestDialog().isShowing()
                && ((ListView) screen.findViewById(R.id.list)).getAdapter() != null);
    }

    static ListAdapter list(OfflineTilesSelectionActivity screen) {
        // Looked up on each call rather than kept, so callers always see the adapter currently
        // set, including one set by a refresh.
        return ((ListView) screen.findViewById(R.id.list)).getAdapter();
    }

    static List<String> names(OfflineTilesSelectionActivity screen) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(screen).getCount(); i++) {
            // Every row, whether from the server or a Downloads file, is a MapCacheEntry, and the
            // list identifies rows by getName.
            names.add(((MapCacheEntry) list(screen).getItem(i)).getName());
        }
        return names;
    }

    /** The list row of a tileset, as the list shows it. */
    static View row(OfflineTilesSelectionActivity screen, String name) {
        ListView listView = screen.findViewById(R.id.list);
        // Passing null as the reused view makes the adapter build a new row each time, so a row
        // read after a change shows the entry's current state.
        return list(screen).getView(names(screen).indexOf(name), null, listView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static CheckBox tick(View row) {
        return row.findViewById(R.id.checkbox);
    }

    /** Ticks or unticks a row's box, as a tap does. */
    static void toggle(View row) {
        // performClick rather than setChecked, so the box's click handling runs just as for a
        // user; idle then runs the work that handling posts.
        tick(row).performClick();
        TestUtil.idle();
    }

    static GoogleMap mapTab(OfflineTilesSelectionActivity screen) {
        ((TabHost) screen.findViewById(R.id.tabHost)).setCurrentTabByTag("map");
        TestUtil.idle();
        return TestUtil.map(screen);
    }

    static byte[] serverTile(String zip, String entry) throws IOException {
        // Reads the expected tile bytes straight from the served zip, to compare with what the
        // app's tile provider returns.
        try (ZipFile file = new ZipFile(new File(data, "tilesets/" + zip))) {
            return file.getInputStream(file.getEntry(entry)).readAllBytes();
        }
    }

    /**
     * getNextStartedService removes the intent it returns, so a later call gives the next started
     * service or null, as saveEvictsAndQueuesTheDownloads relies on.
     */
    static Intent saveQueuingValley(OfflineTilesSelectionActivity screen) {
        toggle(row(screen, "Valley hills"));
        TestUtil.tap(screen, R.id.button_save);
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedService();
    }

    // ---- jobs ----

    @Test
    public void offlineMapsBlockAsksGuestsToSignIn() {
        // No sign-in here, so the block must show the sign-in dialog instead of opening the
        // screen.
        SplashActivity splash = TestUtil.startSplash();
        TestUtil.tap(splash, R.id.offlineMaps);
        assertEquals(splash.getString(R.string.dialog_message_signInRequired), TestUtil.message(TestUtil.latestDialog()));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void listShowsServerTilesetsAndDownloadsWithSizes() throws IOException {
        // One MiB of zeros shows as "1.0 MB"; notes.zip is also written but does not appear in the
        // list checked below.
        downloaded("offline_tiles_ridge.zip", new byte[1024 * 1024]);
        downloaded("notes.zip", new byte[10]);
        OfflineTilesSelectionActivity screen = open(signedIn());
        assertEquals(Arrays.asList("Coast dunes", "Valley hills", "offline_tiles_ridge.zip"), names(screen));

        View valley = row(screen, "Valley hills");
        assertEquals("Contra Costa", text(valley, R.id.county));
        assertEquals("0.0 MB", text(valley, R.id.filesize));
        assertFalse(tick(valley).isChecked());
        View ridge = row(screen, "offline_tiles_ridge.zip");
        assertEquals("1.0 MB", text(ridge, R.id.filesize));
        assertEquals("---", text(ridge, R.id.county));
        // A Downloads file starts ticked.
        assertTrue(tick(ridge).isChecked());  // it is on the device

        GoogleMap map = mapTab(screen);
        assertEquals(2, map.getPolygons().size());  // the Downloads file has no rectangle
        assertEquals(2, map.getMarkers().size());
        assertEquals(37.79, map.getCameraPosition().target.latitude, 0.01);  // both rectangles fit
    }

    @Test
    public void onlyDownloadsFilesOpenWithoutRectangles() throws Exception {
        // A null name keeps no tileset, so the server answers with an empty list.
        serverListOnly(null);
        downloaded("offline_tiles_ridge.zip", new byte[100]);
        OfflineTilesSelectionActivity screen = open(signedIn());
        assertEquals(Collections.singletonList("offline_tiles_ridge.zip"), names(screen));
        GoogleMap map = mapTab(screen);
        // No rectangles means no markers, and the screen stays open rather than closing on an
        // empty server list.
        assertEquals(0, map.getMarkers().size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void sortByNameOrCountyIsKept() {
        SplashActivity splash = signedIn();
        OfflineTilesSelectionActivity screen = open(splash);
        assertEquals(Arrays.asList("Coast dunes", "Valley hills"), names(screen));
        ((Spinner) screen.findViewById(R.id.spinnerSortBy)).setSelection(1);  // County
        // Advances the main looper clock by 100 ms instead of only running ready tasks, so delayed
        // work posted by the selection also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("Valley hills", "Coast dunes"), names(screen));  // Contra Costa, San Mateo
        TestUtil.tap(screen, R.id.button_cancel);

        // Reopened from the same splash screen, the sort choice and its order persist between
        // screens.
        OfflineTilesSelectionActivity again = open(splash);
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerSortBy)).getSelectedItemPosition());
        assertEquals(Arrays.asList("Valley hills", "Coast dunes"), names(again));
    }

    @Test
    public void refreshFetchesTheListAgain() throws Exception {
        OfflineTilesSelectionActivity screen = open(signedIn());
        assertEquals(2, names(screen).size());
        serverListOnly("Valley hills");
        TestUtil.tap(screen, R.id.refresh);
        // Waiting for the new count first makes sure the refreshed list has arrived; awaitList
        // then waits for the loading dialog to close.
        TestUtil.idleUntil(() -> names(screen).size() == 1);
        awaitList(screen);
        assertEquals(Collections.singletonList("Valley hills"), names(screen));
    }

    @Test
    public void listLaidOutWhileTheRefreshedListLoadsKeepsItsRows() throws Exception {
        OfflineTilesSelectionActivity screen = open(signedIn());
        serverListOnly("Valley hills");
        // Clicked directly so no queued work runs yet; the loop below then runs main-looper tasks
        // one at a time.
        screen.findViewById(R.id.refresh).performClick();
        AlertDialog refreshing = TestUtil.latestDialog();
        // One task at a time, until the refresh has ended and the list loads again.
        for (int i = 0; i < 1000 && TestUtil.latestDialog() == refreshing; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Thread.sleep(500);  // the load has read the refreshed list
        ListView list = screen.findViewById(R.id.list);
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);  // moved by its parent
        awaitList(screen);
        // The layout pass during loading must leave the refreshed row in place.
        assertEquals(Collections.singletonList("Valley hills"), names(screen));
    }

    @Test
    public void tickingOrTappingTheMarkerMarksATilesetToFetch() {
        OfflineTilesSelectionActivity screen = open(signedIn());
        GoogleMap map = mapTab(screen);
        toggle(row(screen, "Valley hills"));
        // Index 1 is Valley hills, since rectangles follow list order.
        assertEquals(0xff00ff00, map.getPolygons().get(1).getStrokeColor());  // green: to fetch

        Marker coast = map.getMarkers().get(0);  // in list order, as the rectangles
        // A marker click only highlights its rectangle; the info-window click then asks before
        // marking the tileset.
        map.getOnMarkerClickListener().onMarkerClick(coast);
        assertEquals(0xffff8c00, map.getPolygons().get(0).getStrokeColor());  // highlighted
        map.getOnInfoWindowClickListener().onInfoWindowClick(coast);
        assertEquals("Download the offline map Coast dunes?", TestUtil.message(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xff00ff00, map.getPolygons().get(0).getStrokeColor());
        // A choice made on the map also ticks the list row.
        assertTrue(tick(row(screen, "Coast dunes")).isChecked());

        // Once the tileset is marked, the same info window asks to remove it instead.
        map.getOnInfoWindowClickListener().onInfoWindowClick(coast);
        assertEquals("Remove the offline map Coast dunes?", TestUtil.message(TestUtil.latestDialog()));
    }

    @Test
    public void showOnMapMovesTheMapTabToTheRectangle() {
        OfflineTilesSelectionActivity screen = open(signedIn());
        View valley = row(screen, "Valley hills");
        // Tapping the row expands it, showing its Show on map button.
        valley.performClick();
        assertEquals(View.VISIBLE, valley.findViewById(R.id.expandable).getVisibility());
        valley.findViewById(R.id.showOnMap).performClick();
        TestUtil.idle();
        assertEquals("map", ((TabHost) screen.findViewById(R.id.tabHost)).getCurrentTabTag());
        GoogleMap map = TestUtil.map(screen);
        // The camera centres on the Valley hills rectangle alone, unlike the fitted view of both
        // rectangles.
        assertEquals(-122.168, map.getCameraPosition().target.longitude, 0.001);
        assertEquals(37.892, map.getCameraPosition().target.latitude, 0.001);
        TestUtil.tap(screen, R.id.fitPoints);  // the toolbar fits both rectangles' markers again
        assertEquals(37.79, map.getCameraPosition().target.latitude, 0.01);
    }

    @Test
    public void cancelOnAChangedSelectionAsksFirst() {
        SplashActivity splash = signedIn();
        OfflineTilesSelectionActivity unchanged = open(splash);
        // With nothing changed, cancel closes the screen at once without asking.
        TestUtil.tap(unchanged, R.id.button_cancel);
        assertTrue(unchanged.isFinishing());

        OfflineTilesSelectionActivity screen = open(splash);
        toggle(row(screen, "Valley hills"));
        TestUtil.tap(screen, R.id.button_cancel);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.dialog_message_cancelAndExit), TestUtil.message(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // Cancelling after confirming starts no download.
        assertNull(shadowOf(screen).getNextStartedService());
    }

    @Test
    public void saveEvictsAndQueuesTheDownloads() throws IOException {
        File ridge = downloaded("offline_tiles_ridge.zip", new byte[100]);
        SplashActivity splash = signedIn();
        OfflineTilesSelectionActivity screen = open(splash);
        // Unticking a ticked Downloads file marks it to be hidden on save.
        toggle(row(screen, "offline_tiles_ridge.zip"));  // evict
        Intent queued = saveQueuingValley(screen);

        assertEquals(DownloadService.class.getName(), queued.getComponent().getClassName());
        assertEquals("Valley hills", queued.getStringExtra("name"));
        assertEquals("http://localhost:8765/tilesets/valley-hills.zip", queued.getStringExtra("url"));
        // Only one service was started: hiding the Downloads file starts none.
        assertNull(shadowOf(screen).getNextStartedService());
        assertTrue(ridge.exists());  // a user's own file is hidden, not deleted

        OfflineTilesSelectionActivity again = open(splash);
        // The hidden state persists between screens, as does the queued tileset's tick.
        assertFalse(tick(row(again, "offline_tiles_ridge.zip")).isChecked());
        assertTrue(tick(row(again, "Valley hills")).isChecked());
    }

    /** Keeps every notification posted, so a test sees one the app cancels again. */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        /**
         * Static and synchronized because the service may post from another thread; the test
         * clears it just before starting the service.
         */
        static final List<Notification> POSTED = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            POSTED.add(notification);
            // Calling super keeps the usual shadow records, so getAllNotifications still reports
            // what is still posted.
            super.notify(tag, id, notification);
        }
    }

    @Test
    @Config(shadows = RecordingNotificationManager.class)
    public void downloadServiceFetchesTheZipAndEveryMapServesItsTiles() throws IOException {
        SplashActivity splash = signedIn();
        // The splash screen's own map, opened before the download, so the test shows that a map
        // already showing picks up a new zip.
        TileProvider tiles = TestUtil.map(splash).getTileOverlays().get(0).getTileProvider();
        assertNull(tiles.getTile(657, 1581, 12));
        Intent queued = saveQueuingValley(open(splash));

        RecordingNotificationManager.POSTED.clear();
        // Runs the service for the queued intent with no flags and start id 1.
        Robolectric.buildService(DownloadService.class, queued).create().startCommand(0, 1);
        // The download runs in the background, so the test waits until the tile can be read.
        TestUtil.idleUntil(() -> tiles.getTile(657, 1581, 12) != null);
        assertArrayEquals(serverTile("valley-hills.zip", "12/657/1581.png"), tiles.getTile(657, 1581, 12).data);

        // The first posted notification is the progress one; by the end it has been cancelled, so
        // only the recording still holds it.
        Notification progress = RecordingNotificationManager.POSTED.get(0);
        assertEquals("Downloading Valley hills", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the progress notification opens the screen that offers to stop downloads.
        assertEquals(DownloadService.MaybeStopDownloadServiceActivity.class.getName(),
                shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());  // gone when done
    }

    @Test
    public void theStopScreenCancelsQueuedDownloads() {
        SplashActivity splash = signedIn();
        Intent queued = saveQueuingValley(open(splash));
        // Built with no intent, as a tap on the notification would open it.
        DownloadService.MaybeStopDownloadServiceActivity stop =
                Robolectric.buildActivity(DownloadService.MaybeStopDownloadServiceActivity.class).setup().get();
        assertEquals(stop.getString(R.string.dialog_message_cancelDownload), TestUtil.message(TestUtil.latestDialog()));
        TestUtil.click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(stop.isFinishing());

        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, queued).create().startCommand(0, 1);
        // After the cancel, the service stops itself rather than downloading.
        TestUtil.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, new File(queued.getStringExtra("dst")).length());  // dropped: only the empty placeholder is there
    }

    // ---- the rules they rest on ----

    static byte[] png(int top, int bottom) {
        // A 256 by 256 tile whose rows 0 to 127 get the top colour and rows 128 to 255 the bottom
        // one; png(TRANSPARENT, BLUE) leaves the top half clear, so a tile beneath shows through
        // there.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                bitmap.setPixel(x, y, y < 128 ? top : bottom);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect and decoding gives back the exact
        // colours.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Entries and images are paired by index; entries.length drives the loop, so pngs must be at
     * least as long.
     */
    static void zipFile(String name, String[] entries, byte[][] pngs) throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, name)))) {
            for (int i = 0; i < entries.length; i++) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(pngs[i]);
                out.closeEntry();
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tileLookupAcrossSeveralZips() throws IOException {
        byte[] green = png(Color.GREEN, Color.GREEN);
        zipFile("offline_tiles_a.zip", new String[] {"12/1/1.png", "12/2/2.png"}, new byte[][] {green, green});
        zipFile("offline_tiles_b.zip", new String[] {"12/1/1.png"}, new byte[][] {png(Color.TRANSPARENT, Color.BLUE)});
        // An empty file is not a valid zip yet.
        downloaded("offline_tiles_empty.zip", new byte[0]);  // not a tileset yet
        SplashActivity splash = TestUtil.startSplash();
        ((BaseApplication) splash.getApplication()).getOfflineTilesUtil().reset(splash);
        TileProvider tiles = TestUtil.map(splash).getTileOverlays().get(0).getTileProvider();
        // Tile 2/2 is only in offline_tiles_a.zip, so its arrival shows the zips have been read.
        TestUtil.idleUntil(() -> tiles.getTile(2, 2, 12) != null);

        assertArrayEquals(green, tiles.getTile(2, 2, 12).data);  // in one zip only
        Tile both = tiles.getTile(1, 1, 12);  // the later zip drawn over the earlier one
        Bitmap merged = BitmapFactory.decodeByteArray(both.data, 0, both.data.length);
        assertEquals(Color.GREEN, merged.getPixel(10, 10));
        // Pixel row 10 is in b's transparent top half, so a's green shows; row 200 is in b's blue
        // bottom half, which covers a's green.
        assertEquals(Color.BLUE, merged.getPixel(10, 200));
        // No zip holds 12/3/3.png, so the provider returns null for it.
        assertNull(tiles.getTile(3, 3, 12));
        // Three files were written but only two count as downloaded tilesets; the empty file is
        // left out.
        assertEquals(2, DownloadedOfflineTiles.getDownloadedOfflineTiles(splash).size());
    }

    @Test
    public void downloadAndEvictionRules() throws Exception {
        SplashActivity splash = signedIn();
        List<MapCacheEntry> entries = EvbeviaUserUtil.getMapCacheEntries(splash);
        // Chosen by name, so the test does not rely on the order of the stored list.
        MapCacheEntry valley = entries.get(0).getName().equals("Valley hills") ? entries.get(0) : entries.get(1);
        MapCacheEntry coast = valley == entries.get(0) ? entries.get(1) : entries.get(0);

        // a fetch puts an empty placeholder first, so the tileset counts as there at once
        assertFalse(valley.exists(splash));
        valley.fetch(splash);
        assertTrue(valley.exists(splash));
        assertEquals(0, valley.getFile(splash).length());
        assertEquals(3, shadowOf(splash.getApplication()).getNextStartedService().getIntExtra("flags", 0));
        valley.evict(splash);
        // Evicting a server tileset deletes its file, placeholder included.
        assertFalse(valley.getFile(splash).exists());

        // a refresh deletes the files of tilesets the server no longer lists, and fetches the others again
        coast.fetch(splash);
        valley.fetch(splash);
        // Cleared so the next started service read below is the one the refresh starts.
        shadowOf(splash.getApplication()).clearStartedServices();
        serverListOnly("Valley hills");
        assertTrue(MapCacheEntry.refreshMapCacheEntries(splash, true));
        // Coast dunes is no longer listed, so its file is gone and only Valley hills is stored and
        // fetched again.
        assertFalse(coast.getFile(splash).exists());
        assertEquals(1, EvbeviaUserUtil.getMapCacheEntries(splash).size());
        assertEquals("Valley hills", shadowOf(splash.getApplication()).getNextStartedService().getStringExtra("name"));
        serverListOnly(null);  // an empty answer keeps what is stored
        // The false return and unchanged count show the empty answer replaced nothing.
        assertFalse(MapCacheEntry.refreshMapCacheEntries(splash, false));
        assertEquals(1, EvbeviaUserUtil.getMapCacheEntries(splash).size());

        // a user's own file is hidden and shown again, never deleted; gone files leave the hidden set
        File own = downloaded("offline_tiles_ridge.zip", new byte[100]);
        // The only Downloads tileset present at this point.
        MapCacheEntry ridge = DownloadedOfflineTiles.getDownloadedOfflineTiles(splash).get(0);
        ridge.evict(splash);
        assertFalse(ridge.exists(splash));
        // Hiding the tileset leaves the user's file on disk.
        assertTrue(own.exists());
        ridge.fetch(splash);
        assertTrue(ridge.exists(splash));
        ridge.evict(splash);
        own.delete();
        // With the file deleted, this drops its name from the hidden set, so a new file of that
        // name counts as present without another fetch.
        DownloadedOfflineTiles.removeStateSuppressSetEntries(splash);
        downloaded("offline_tiles_ridge.zip", new byte[100]);
        assertTrue(ridge.exists(splash));
    }
}
