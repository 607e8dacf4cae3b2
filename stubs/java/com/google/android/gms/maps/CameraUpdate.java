// Stand-in for the Google Maps (Play services) CameraUpdate: a camera change applied to the stand-in map, which draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 0f;
    /**
     * These limits are fixed here; the real map's zoom range depends on the map type and the
     * location, and on the min and max zoom preferences.
     */
    private static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
        mBounds = null;
        mPadding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        mTarget = null;
        mZoom = 0f;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The camera after this update on a map view of the given size (pixels). A bounds update
     * centres the bounds (in Web Mercator) and takes the largest zoom that fits them inside the
     * view less the padding on each side.
     */
    CameraPosition apply(int width, int height) {
        if (mBounds == null) {
            if (mTarget == null) {
                throw new NullPointerException("latLng must not be null");
            }
            return CameraPosition.fromLatLngZoom(mTarget, clampZoom(mZoom));
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
        }
        double spanLng = mBounds.northeast.longitude - mBounds.southwest.longitude;
        if (spanLng < 0) {
            spanLng += 360;
        }
        // world coordinates at zoom 0, where the world is one 256-pixel tile
        final double spanX = spanLng / 360 * Projection.TILE_SIZE;
        final double centerX = Projection.worldX(mBounds.southwest.longitude) + spanX / 2;
        final double northY = Projection.worldY(mBounds.northeast.latitude);
        final double southY = Projection.worldY(mBounds.southwest.latitude);
        final double spanY = southY - northY;
        final double centerY = (northY + southY) / 2;

        final double availableWidth = Math.max(1, width - 2 * mPadding);
        final double availableHeight = Math.max(1, height - 2 * mPadding);
        final double fit = Math.min(availableWidth / spanX, availableHeight / spanY);
        final double zoom = Math.log(fit) / Math.log(2);

        final LatLng target = new LatLng(Projection.latitude(centerY), Projection.longitude(centerX));
        return CameraPosition.fromLatLngZoom(target, clampZoom((float) zoom));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
