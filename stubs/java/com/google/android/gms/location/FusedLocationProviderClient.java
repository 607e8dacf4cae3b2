// Stand-in for the Play services FusedLocationProviderClient: it hands location requests on to LocationManager's GPS provider; nothing is drawn.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;

/**
 * Each LocationCallback is registered once, as an android.location.LocationListener on
 * LocationManager.GPS_PROVIDER that wraps every fix into a LocationResult. The registration
 * lives on the callback, so any client instance can remove it.
 */
public class FusedLocationProviderClient {

    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A callback already registered is registered anew with this request. A null looper means
     * the calling thread's looper.
     *
     * @throws SecurityException without location permission (from LocationManager)
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final Registration registration = new Registration(mLocationManager, callback);
        // The request's priority is dropped here, while the fused client uses it to choose its
        // location sources.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mIntervalMillis, 0f,
                registration, looper != null ? looper : Looper.myLooper());
        callback.mRegistration = registration;
    }

    public void removeLocationUpdates(LocationCallback callback) {
        final Registration registration = callback.mRegistration;
        if (registration != null) {
            callback.mRegistration = null;
            registration.mLocationManager.removeUpdates(registration);
        }
    }

    static final class Registration implements LocationListener {
        final LocationManager mLocationManager;
        private final LocationCallback mCallback;

        Registration(LocationManager locationManager, LocationCallback callback) {
            mLocationManager = locationManager;
            mCallback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Each result here holds exactly one fix; the library may batch several fixes into one
            // result.
            mCallback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }
    }
}
