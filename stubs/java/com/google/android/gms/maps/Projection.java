// Stand-in for the Google Maps (Play services) Projection: Web Mercator arithmetic on the stand-in map's camera and view size; nothing is drawn.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator with 256-pixel tiles: at zoom z the world is 256 * 2^z pixels wide. The camera
 * target sits at the centre of the view.
 */
public final class Projection {

    static final double TILE_SIZE = 256;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    public LatLng fromScreenLocation(Point point) {
        final double scale = Math.pow(2, mCamera.zoom);
        final double x = worldX(mCamera.target.longitude) * scale + point.x - mWidth / 2.0;
        final double y = worldY(mCamera.target.latitude) * scale + point.y - mHeight / 2.0;
        return new LatLng(latitude(y / scale), longitude(x / scale));
    }

    /**
     * Near is the bottom edge of the view, far the top edge.
     */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(
                fromScreenLocation(new Point(0, mHeight)),
                fromScreenLocation(new Point(mWidth, mHeight)),
                fromScreenLocation(new Point(0, 0)));
    }

    /** World x at zoom 0, 0 at longitude -180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * TILE_SIZE;
    }

    /** World y at zoom 0, 0 at the north edge of the map. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
    }

    static double longitude(double worldX) {
        return worldX / TILE_SIZE * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / TILE_SIZE))));
    }
}
