// Stand-in for the Google Maps (Play services) TileProvider; the stand-in map asks for no tiles and draws nothing.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /**
     * @return the tile, or null when there is none for (x, y, zoom)
     */
    Tile getTile(int x, int y, int zoom);
}
