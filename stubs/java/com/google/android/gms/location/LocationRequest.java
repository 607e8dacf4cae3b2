// Stand-in for the Play services LocationRequest; it only carries the update interval to the platform GPS provider and draws nothing.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority = 102;
    long mIntervalMillis = 3600000L;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        // Stored only: nothing in this stub reads it, whereas the fused client acts on it.
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mIntervalMillis = millis;
        return this;
    }
}
