/*
 * Signs in with a username and password and, on success, stores the returned API token and the
 * username. Its status check replaces the default: the task will not run if a token was already
 * stored when it was built, or if either credential is null. RefreshList's maybeQueue then leaves
 * it out, while queue shows it with the status message given here.
 */
package org.evbevia.observerpro.refresh.tasks;

import android.content.Context;
import android.util.Log;

import com.elravik.util.LogT;

import java.io.IOException;

import org.evbevia.observerpro.R;
import org.evbevia.observerpro.refresh.AbstractRefreshTask;
import org.evbevia.observerpro.util.EvbeviaApiUtil;
import org.evbevia.observerpro.util.EvbeviaUserUtil;
import org.json.JSONException;

public class GetApiToken extends AbstractRefreshTask<Void> {
    private static final String TAG = GetApiToken.class.getSimpleName();

    private final String mUsername;
    private final String mPassword;
    private final boolean mAlreadySignedIn;

    public GetApiToken(Context context, String username, String password) {
        super(context);

        mUsername = username;
        mPassword = password;
        // Taken once at construction, so a token stored later does not change this task's status.
        mAlreadySignedIn = (EvbeviaUserUtil.getApiToken(context) != null);
    }

    @Override protected int flags() {
        return FLAGS.NEEDS_NETWORK;
    }

    @Override public String message() {
        return getContext().getString(R.string.refresh_get_api_token);
    }

    @Override protected boolean doTaskInBackground() {
        try {
            String apiToken = EvbeviaApiUtil.signIn(getContext(), mUsername, mPassword);

            LogT.d(TAG, "sign in " + (apiToken == null ? "fail" : "success"));
            // A null token from signIn is treated as a failed sign-in.
            if (apiToken == null) {
                setErrorMessage("signIn no token", null);
                return false;
            }

            // The username is stored only together with a fresh token.
            EvbeviaUserUtil.setApiToken(getContext(), apiToken);
            EvbeviaUserUtil.setUsername(getContext(), mUsername);
            return true;
        } catch (IOException | InterruptedException | JSONException e) {
            Log.w(TAG, "doTaskInBackground", e);
            setErrorMessage("signIn", e);
            return false;
        }
    }

    @Override public Status status() {
        // Already being signed in is checked first, so it wins even when credentials were
        // supplied.
        if (mAlreadySignedIn) {
            Log.d(TAG, "status: already signed in, will not run");
            return new Status.Builder()
                    .setCanRun(false)
                    .setIcon(R.drawable.refresh_success)
                    .setMessage("[Already signed in]")
                    .build();
        } else if (mUsername == null || mPassword == null) {
            Log.d(TAG, "status: no credentials, failing");
            return new Status.Builder()
                    .setCanRun(false)
                    .setIcon(R.drawable.refresh_not_interested)
                    .setMessage("[Needs sign in credentials]")
                    .build();
        } else {
            return super.status();
        }
    }
}
