// Stand-in for the Google Maps (Play services) MapsInitializer; there is no renderer to start and nothing is drawn.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Nothing to load: returns 0, Play services' ConnectionResult.SUCCESS.
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
