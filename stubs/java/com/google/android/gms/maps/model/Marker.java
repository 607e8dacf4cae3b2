// Stand-in for the Google Maps (Play services) Marker: it holds the marker's state on the stand-in map and draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Compared by identity: listeners get the very object GoogleMap.addMarker returned.
 */
public final class Marker {

    private static final AtomicInteger sNextId = new AtomicInteger();

    private final String mId = "m" + sNextId.getAndIncrement();
    private final GoogleMap mMap;
    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private Object mTag;
    private boolean mInfoWindowShown = false;

    /**
     * Stand-in wiring, called by GoogleMap.addMarker: mapMarkers is the map's own marker list,
     * which remove() takes this marker out of.
     */
    public Marker(GoogleMap map, List<Marker> mapMarkers, MarkerOptions options) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mMap = map;
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    /** Unique among all markers. */
    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void remove() {
        mInfoWindowShown = false;
        mMapMarkers.remove(this);
    }

    /**
     * One info window at a time: any other open one closes first. The map's InfoWindowAdapter,
     * if set, is asked for the window (then the contents) as the real map would; the view it
     * returns is not shown.
     */
    public void showInfoWindow() {
        if (!mMapMarkers.contains(this)) {
            return;
        }
        for (Marker other : new ArrayList<>(mMapMarkers)) {
            if (other != this) {
                other.hideInfoWindow();
            }
        }
        mInfoWindowShown = true;
        final GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
    }

    /**
     * Closing an open info window calls the map's OnInfoWindowCloseListener.
     */
    public void hideInfoWindow() {
        if (!mInfoWindowShown) {
            return;
        }
        mInfoWindowShown = false;
        final GoogleMap.OnInfoWindowCloseListener listener = mMap.getOnInfoWindowCloseListener();
        if (listener != null) {
            listener.onInfoWindowClose(this);
        }
    }
}
