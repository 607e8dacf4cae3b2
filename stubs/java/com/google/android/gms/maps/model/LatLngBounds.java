// Stand-in for the Google Maps (Play services) LatLngBounds value class; the stand-in map draws nothing.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle; it may cross the 180th meridian (southwest.longitude greater
 * than northeast.longitude).
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        final double latitude = (southwest.latitude + northeast.latitude) / 2;
        final double west = southwest.longitude;
        final double east = northeast.longitude;
        final double longitude = west <= east ? (west + east) / 2 : (west + east + 360) / 2;
        return new LatLng(latitude, longitude);
    }

    public static final class Builder {
        private double mSouth = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.NaN;
        private double mEast = Double.NaN;

        public Builder() {
        }

        /**
         * A longitude outside the current span widens it on the side that keeps it narrower.
         */
        public Builder include(LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mNorth = Math.max(mNorth, point.latitude);
            final double longitude = point.longitude;
            if (Double.isNaN(mWest)) {
                mWest = longitude;
                mEast = longitude;
            } else if (!containsLongitude(longitude)) {
                // Added only when negative: 360 plus a rounding-sized difference rounds back to
                // 360, and its remainder 0 would widen the wrong side around the whole globe.
                final double widenWest = mWest - longitude < 0 ? mWest - longitude + 360.0 : mWest - longitude;
                final double widenEast = longitude - mEast < 0 ? longitude - mEast + 360.0 : longitude - mEast;
                if (widenWest < widenEast) {
                    mWest = longitude;
                } else {
                    mEast = longitude;
                }
            }
            return this;
        }

        private boolean containsLongitude(double longitude) {
            if (mWest <= mEast) {
                return mWest <= longitude && longitude <= mEast;
            }
            return mWest <= longitude || longitude <= mEast;
        }

        /**
         * @throws IllegalStateException when no point was included
         */
        public LatLngBounds build() {
            if (Double.isNaN(mWest)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
