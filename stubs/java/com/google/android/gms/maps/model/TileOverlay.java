// Stand-in for the Google Maps (Play services) TileOverlay: it keeps its TileProvider on the stand-in map, which fetches and draws no tiles.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final List<TileOverlay> mMapTileOverlays;
    private final TileProvider mTileProvider;
    private final float mZIndex;

    /**
     * Stand-in wiring, called by GoogleMap.addTileOverlay: mapTileOverlays is the map's own
     * overlay list, which remove() takes this overlay out of.
     */
    public TileOverlay(List<TileOverlay> mapTileOverlays, TileOverlayOptions options) {
        mMapTileOverlays = mapTileOverlays;
        mTileProvider = options.mTileProvider;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mMapTileOverlays.remove(this);
    }

    /**
     * No tiles are cached: nothing to clear.
     */
    public void clearTileCache() {
    }

    /**
     * Stand-in getter: the provider the app attached, so a test can ask it for tiles.
     */
    public TileProvider getTileProvider() {
        return mTileProvider;
    }
}
