// Stand-in for the Google Maps SDK (not served): Web-Mercator conversion between LatLng and map view pixels for one camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final double mCenterX;
    private final double mCenterY;
    private final double mScale;
    private final int mWidth;
    private final int mHeight;

    /** tileSize: pixels of the whole world at zoom 0. */
    Projection(CameraPosition camera, int width, int height, float tileSize) {
        mCenterX = worldX(camera.target.longitude);
        mCenterY = worldY(camera.target.latitude);
        mScale = tileSize * Math.pow(2, camera.zoom);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - mCenterX) * mScale + mWidth / 2.0),
                (int) Math.round((worldY(location.latitude) - mCenterY) * mScale + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude((point.y - mHeight / 2.0) / mScale + mCenterY),
                longitude((point.x - mWidth / 2.0) / mScale + mCenterX));
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
