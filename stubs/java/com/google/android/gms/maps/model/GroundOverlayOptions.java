// Stand-in for the Google Maps SDK (not served): the image and bounds a GroundOverlay is added with.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor mImage;
    LatLngBounds mBounds;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        mBounds = bounds;
        return this;
    }
}
