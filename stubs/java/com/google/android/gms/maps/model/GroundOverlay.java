// Stand-in for the Google Maps SDK (not served): an image stretched over a LatLngBounds.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.Projection;

public final class GroundOverlay {
    private final BitmapDescriptor mImage;
    private final LatLngBounds mBounds;
    private final View mMapView;
    private boolean mVisible = true;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** Made by GoogleMap.addGroundOverlay: mapView is the view to redraw. */
    public GroundOverlay(GroundOverlayOptions options, View mapView) {
        mImage = options.mImage;
        mBounds = options.mBounds;
        mMapView = mapView;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mMapView.invalidate();
    }

    /** Used by the stand-in map view to draw this overlay. */
    public void draw(Canvas canvas, Projection projection, Resources res) {
        Bitmap image = mImage.bitmap(res);
        if (!mVisible || image == null) {
            return;
        }
        Point southWest = projection.toScreenLocation(mBounds.southwest);
        Point northEast = projection.toScreenLocation(mBounds.northeast);
        canvas.drawBitmap(image, null, new RectF(southWest.x, northEast.y, northEast.x, southWest.y), mPaint);
    }
}
