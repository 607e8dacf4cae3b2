/*
 * Requests the help content with caching and modify-time checks enabled in HttpUtil2, and fails
 * the task with a "Fetch" error on any I/O error or interruption.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.modules.HelpHelper;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.HttpUtil2;

public class GetHelp extends AbstractRefreshTask<Void> {
    private static final String TAG = GetHelp.class.getSimpleName();

    public GetHelp(Context context) {
        super(context);
    }

    @Override protected int flags() {
        return FLAGS.NEEDS_NETWORK;
    }

    @Override public String message() {
        return getContext().getString(R.string.refresh_get_help);
    }

    @Override protected boolean doTaskInBackground() {
        Context context = getContext();
        HttpUtil2 httpLib = new HttpUtil2(context);
        Uri url = HelpHelper.getHelpUri(context);

        try {
            // The returned bytes are not used here; the call is made for the effect of the CACHE
            // and MODIFY_TIME flags.
            httpLib.requestBytes(url, HttpUtil2.FLAGS.CACHE | HttpUtil2.FLAGS.MODIFY_TIME);
            return true;
        } catch (IOException | InterruptedException e) {
            setErrorMessage("Fetch", e);
            return false;
        }
    }
}
