// Stand-in for the Google Maps SDK (not served): a camera move made by CameraUpdateFactory, resolved against the map view's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    /** zoom NaN keeps the current zoom; width/height 0 fit bounds into the map view. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    /** The camera after this update; the zoom is not yet clamped to the map's limits. */
    CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float tileSize) {
        if (mBounds == null) {
            return CameraPosition.fromLatLngZoom(mTarget != null ? mTarget : current.target, Float.isNaN(mZoom) ? current.zoom : mZoom);
        }

        int width = mWidth > 0 ? mWidth : viewWidth;
        int height = mHeight > 0 ? mHeight : viewHeight;
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }

        double west = Projection.worldX(mBounds.southwest.longitude);
        double east = Projection.worldX(mBounds.northeast.longitude);
        double north = Projection.worldY(mBounds.northeast.latitude);
        double south = Projection.worldY(mBounds.southwest.latitude);

        // largest zoom at which the box fits inside the padded area
        double ratio = Math.min((width - 2.0 * mPadding) / ((east - west) * tileSize),
                (height - 2.0 * mPadding) / ((south - north) * tileSize));
        float zoom = ratio > 0 ? (float) (Math.log(ratio) / Math.log(2)) : Float.NEGATIVE_INFINITY;

        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return CameraPosition.fromLatLngZoom(center, zoom);
    }
}
