// Stand-in for the Google Maps (Play services) OnMapReadyCallback; the stand-in map draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
