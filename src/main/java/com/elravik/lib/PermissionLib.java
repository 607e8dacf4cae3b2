/*
 * Keeps, per request code, a set of permissions and a listener, and reports whether they are
 * granted. A Builder fills that map, and build hands the instance a copy of it. request either
 * calls the listener at once or asks the system. The host Activity must pass its own
 * onRequestPermissionsResult arguments on to this class, because requestPermissions delivers the
 * answer to the Activity and not here.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/** request runtime permissions and report the outcome to a listener */
public final class PermissionLib
{

    private static final String TAG = PermissionLib.class.getSimpleName();

    public interface PermissionListener
    {
        void onPermissionGranted(int pRequestCode);

        void onPermissionDenied(int pRequestCode);
    }

    /**
     * The permission array and the listener that were registered under one request code.
     */
    private static final class Request
    {
        final String[] mPermissions;
        final PermissionListener mListener;

        Request(String[] pPermissions, PermissionListener pListener)
        {
            mPermissions = pPermissions;
            mListener = pListener;
        }
    }

    public static final class Builder
    {
        private final Activity mActivity;
        /**
         * Keyed by request code. Registering a code a second time replaces the earlier Request,
         * because HashMap.put overwrites.
         */
        private final Map<Integer, Request> mRequests = new HashMap<Integer, Request>();

        public Builder(Activity pActivity)
        {
            mActivity = pActivity;
        }

        /**
         * @param pUnused ignored; PermissionActivity passes 0.
         */
        public Builder registerRequest(int pRequestCode, String[] pPermissions, int pUnused,
                                       PermissionListener pListener)
        {
            mRequests.put(pRequestCode, new Request(pPermissions, pListener));
            return this;
        }

        public PermissionLib build()
        {
            // The map is copied, so registerRequest calls made on this builder after build do not
            // reach the instance it returned.
            return new PermissionLib(mActivity, new HashMap<Integer, Request>(mRequests));
        }
    }

    private final Activity mActivity;
    private final Map<Integer, Request> mRequests;

    private PermissionLib(Activity pActivity, Map<Integer, Request> pRequests)
    {
        mActivity = pActivity;
        mRequests = pRequests;
    }

    /**
     * Calls onPermissionGranted at once when every permission is already granted, otherwise asks
     * the user; the answer arrives through onRequestPermissionsResult.
     */
    public void request(int pRequestCode)
    {
        Request request = mRequests.get(pRequestCode);
        if (request == null) {
            Log.w(TAG, "request: unregistered request code " + pRequestCode);
            return;
        }
        // If any single permission is missing, the whole array is asked for again, not just the
        // missing ones. The early return means the listener is not called here; the outcome comes
        // later through onRequestPermissionsResult. With an empty array the loop never runs and
        // the code counts as granted.
        for (String permission : request.mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, request.mPermissions, pRequestCode);
                return;
            }
        }
        request.mListener.onPermissionGranted(pRequestCode);
    }

    /**
     * An empty result (the request was cancelled) counts as denied. Unregistered request codes are
     * ignored.
     */
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions,
                                           int[] pGrantResults)
    {
        // Only the request code and the grant results decide the outcome; pPermissions is not
        // read.
        Request request = mRequests.get(pRequestCode);
        if (request == null) {
            return;
        }
        // granted starts true only for a non-empty array and is then cleared by the first
        // non-granted entry. For example, [GRANTED, DENIED] ends false and calls
        // onPermissionDenied.
        boolean granted = (pGrantResults != null && pGrantResults.length > 0);
        if (granted) {
            for (int grantResult : pGrantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (granted) {
            request.mListener.onPermissionGranted(pRequestCode);
        } else {
            request.mListener.onPermissionDenied(pRequestCode);
        }
    }
}
