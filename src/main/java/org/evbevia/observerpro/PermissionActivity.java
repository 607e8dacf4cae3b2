/*
 * Startup screen that requests the app's location, storage, network and wake-lock permissions
 * through PermissionLib as a single request with code 1. The request is made in onCreate. If it is
 * granted, SplashActivity is started and this screen closes; if it is denied, this screen closes
 * without starting anything else.
 */
package org.evbevia.observerpro;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.elravik.lib.PermissionLib;

public class PermissionActivity
        extends AppCompatActivity
        implements PermissionLib.PermissionListener {

    private static final String TAG = PermissionActivity.class.getSimpleName();

    public static final int PERMISSION_REQUEST_CODE_GPS = 1;

    private PermissionLib mPermissionLib;

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        final String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WAKE_LOCK,
        };

        final PermissionLib.Builder builder = new PermissionLib.Builder(this);

        // Every permission in the array is registered under one request code, so the grant and
        // denial callbacks each refer to that one request.
        builder.registerRequest(PERMISSION_REQUEST_CODE_GPS, permissions,
                0, this);

        mPermissionLib = builder.build();

        mPermissionLib.request(PERMISSION_REQUEST_CODE_GPS);
    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions,
                                           int[] pGrantResults) {
        super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
        // The system result is passed on to the library so it can settle the request it made.
        mPermissionLib.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
    }

    @Override
    public void onPermissionGranted(final int pRequestCode) {
        Log.d(TAG, "onPermissionGranted, switching to splash");
        final Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from the splash screen does
        // not return here.
        finish();
    }

    @Override
    public void onPermissionDenied(final int pRequestCode) {
        Log.d(TAG, "onPermissionDenied");
        finish();
    }
}
