/*
 * Gathers the steps the tests share, so each test reads as a sequence of user actions. Clicks and
 * dialog buttons post their effects, so idle or idleUntil runs the main looper after each one;
 * idleUntil also polls for background work with a 30-second limit. signIn chains the username
 * block, login dialog and refresh dialog, and newObservation steps past an optional warning and
 * builds the form from its started intent. formItem and findTitle locate form rows by their title
 * text.
 */
package org.evbevia.observerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.evbevia.observerpro.modules.FormHelper;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Shared steps of the tests: the looper, the server stand-in, the splash screen and its dialogs. */
final class TestUtil {
    /**
     * Only static helpers, so no instances.
     */
    private TestUtil() {
    }

    /** Runs the main looper until a condition holds, while the app's worker threads go on. */
    static void idleUntil(BooleanSupplier condition) {
        // A 30-second deadline measured in wall-clock time, since the work runs on real threads.
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling before each check delivers results that workers posted back to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A short sleep lets worker threads progress between polls without busy-spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /** The server stand-in on the port the app's config_url_* strings name, with fresh state. */
    static StubServer startServer() throws IOException {
        // A fresh temporary state directory on each start, so no test sees what an earlier one
        // changed.
        File state = Files.createTempDirectory("server-state").toFile();
        // Port 8765 must match the host the app's configured URLs name.
        return StubServer.start(8765, new File("stubs/server/data"), state);
    }

    static AlertDialog latestDialog() {
        // Null when no dialog was shown; a dialog of another type would make this cast fail.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int which) {
        // The button's effect is posted, so the looper runs before the caller checks it.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the splash screen and waits for its setup tasks. */
    static SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Returns once no dialog is showing, which callers treat as setup having finished.
        idleUntil(() -> latestDialog() == null || !latestDialog().isShowing());
        return splash;
    }

    /**
     * Signs in as a user does: the username block, the sign-in dialog, then the refresh dialog
     * until all its tasks finished, closed with OK. Returns the refresh dialog.
     */
    static AlertDialog signIn(SplashActivity splash, String email, String password) {
        splash.findViewById(R.id.username).performClick();
        // Idled so the login dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog login = latestDialog();
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        click(login, DialogInterface.BUTTON_POSITIVE);
        return finishRefresh();
    }

    /** Waits until the showing refresh dialog has finished all its tasks, then taps its OK. */
    static AlertDialog finishRefresh() {
        AlertDialog refresh = latestDialog();
        // Its OK button turns enabled only when every refresh task has ended.
        idleUntil(() -> refresh.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(refresh, DialogInterface.BUTTON_POSITIVE);
        return refresh;
    }

    /** Taps New observation, past the guest warning when it shows, and runs the form it opens. */
    static FormHelper.FormActivity newObservation(SplashActivity splash) {
        splash.findViewById(R.id.button_newObservation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = latestDialog();
        // The latest dialog may be an older, already closed one, so only a showing dialog is
        // clicked.
        if (warning != null && warning.isShowing()) {
            click(warning, DialogInterface.BUTTON_POSITIVE);
        }
        // The splash starts the form for a result; the form is built here from that intent.
        Intent intent = shadowOf(splash).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FormHelper.FormActivity.class, intent).setup().get();
    }

    /** The form item row (the clickable view) whose title reads the given text. */
    static View formItem(Activity form, String title) {
        View view = findTitle(form.getWindow().getDecorView(), title);
        // Climbs from the title to the first ancestor with a click listener; a title that is not
        // found, or no clickable ancestor, throws NullPointerException.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View findTitle(View view, String title) {
        // Depth-first over the view tree; the first title match in child order wins.
        if (view instanceof TextView && view.getId() == R.id.title
                && title.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTitle(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view of a screen and runs what the tap posted. */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The map (the Google Maps stand-in) of a screen's R.id.map view. */
    static GoogleMap map(Activity activity) {
        // getMapAsync answers through a callback; idle runs it, and the result is null if it never
        // ran.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(map::set);
        idle();
        return map.get();
    }

    /** Runs what was posted to the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message text of a dialog. */
    static String message(AlertDialog dialog) {
        // Reads the dialog's built-in message view, android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
