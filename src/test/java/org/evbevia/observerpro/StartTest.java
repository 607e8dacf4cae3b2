/*
 * Runs the launch as a device would: the permission screen is built, its request is answered
 * granted or denied, and the tests follow what it starts. On grant, the splash is built from the
 * intent the permission screen started, and the test waits for first-start setup to unpack the
 * plant database and photos. It then checks the guest defaults and saves a picture of the screen.
 * On denial, the permission screen only finishes.
 */
package org.evbevia.observerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.evbevia.observerpro.data.PlantPhotos;
import org.evbevia.observerpro.modules.PlantHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/** The app's start as Android does it: the launcher screen asks for permissions, then the splash. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private PermissionActivity launch() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Both tests rely on the screen asking for at least one permission as soon as it starts.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(asked.length > 0);
        return activity;
    }

    private static String blockSummary(SplashActivity splash, int id) {
        return ((TextView) splash.findViewById(id).findViewById(R.id.summary)).getText().toString();
    }

    @Test
    public void grantedPermissionsLeadToSplashWithSetupDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PermissionActivity activity = launch();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so every permission reads
        // as granted.
        int[] granted = new int[asked.length];
        // Grants them in the shadow too, so later permission checks agree with the answer given.
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(PermissionActivity.PERMISSION_REQUEST_CODE_GPS, asked, granted);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Built from the intent the permission screen started, as Android would launch it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        File database = PlantHelper.getPlantsDatabaseFile(splash);
        PlantPhotos photos = new PlantPhotos(splash);
        // Waits for the database file, one unpacked photo, and no setup dialog still showing.
        TestUtil.idleUntil(() -> database.exists()
                && photos.get("0000_0000-0001-0001").has()
                && !(TestUtil.latestDialog() != null && TestUtil.latestDialog().isShowing()));

        assertEquals(splash.getString(R.string.default_username), blockSummary(splash, R.id.username));
        assertEquals(splash.getString(R.string.default_organization), blockSummary(splash, R.id.organization));
        assertEquals(splash.getString(R.string.default_project), blockSummary(splash, R.id.project));
        assertTrue(((TextView) splash.findViewById(R.id.version)).getText().toString().endsWith("1.0"));
        Button upload = splash.findViewById(R.id.button_uploadNow);
        // With nothing to upload, the count formats as 0 and the button is disabled.
        assertEquals(String.format(splash.getString(R.string.button_uploadNow), 0), upload.getText().toString());
        assertFalse(upload.isEnabled());

        View root = splash.getWindow().getDecorView();
        // Native graphics mode makes real drawing possible; the picture is written under target so
        // the screen can be looked at after the run.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File picture = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(picture.length() > 0);
    }

    @Test
    public void deniedPermissionEndsWithoutSplash() {
        PermissionActivity activity = launch();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Only the first answer is a denial and the rest stay zero (granted); that one denial is
        // enough to end.
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(PermissionActivity.PERMISSION_REQUEST_CODE_GPS, asked, results);

        assertTrue(activity.isFinishing());
        // Any started intent must have no component, so no explicit screen such as the splash was
        // started.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
