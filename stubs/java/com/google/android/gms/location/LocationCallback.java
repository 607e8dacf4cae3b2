// Stand-in for the Play services LocationCallback; it receives GPS fixes from the stand-in fused client and draws nothing.
package com.google.android.gms.location;

public abstract class LocationCallback {

    /** The platform listener this callback is registered through, or null. */
    FusedLocationProviderClient.Registration mRegistration;

    /**
     * Abstract here; the library's version has an empty body.
     */
    public abstract void onLocationResult(LocationResult locationResult);
}
