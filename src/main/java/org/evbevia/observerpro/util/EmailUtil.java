/*
 * Starts a mail app through an ACTION_SENDTO mailto: intent, filling in only the fields that were
 * given.
 */
package org.evbevia.observerpro.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public abstract class EmailUtil {

    private static final String TAG = EmailUtil.class.getSimpleName();

    /**
     * Because the class is abstract and its only constructor is private, it can be neither
     * instantiated nor subclassed elsewhere; callers use sendEmail statically.
     */
    private EmailUtil() {
    }

    /**
     * Opens a mail app with the address, subject and body filled in. When no app handles mailto:
     * nothing happens but a log line.
     *
     * @param flag ignored: true (SplashActivity) and false (HelpHelper) behave alike.
     */
    public static void sendEmail(Context context, String to, String subject, String body,
                                 boolean flag) {
        // The mailto: URI carries no address, so the recipient goes into EXTRA_EMAIL as a
        // one-element array.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // A null argument leaves its extra unset instead of storing a null value.
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "sendEmail: no mail app, " + e.toString());
        }
    }
}
