// Stand-in for the Google Maps SDK (not served): a pin on the map, drawn with its icon anchored at the bottom centre.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Marker {
    private static Bitmap sDefaultIcon;

    private final LatLng mPosition;
    private final String mSnippet;
    private final float mZIndex;
    private final float mAlpha;
    private BitmapDescriptor mIcon;
    private final List<Marker> mOwner;
    private final View mMapView;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** Made by GoogleMap.addMarker: owner is the map's marker list, mapView the view to redraw. */
    public Marker(MarkerOptions options, List<Marker> owner, View mapView) {
        mPosition = options.mPosition;
        mSnippet = options.mSnippet;
        mZIndex = options.mZIndex;
        mAlpha = options.mAlpha;
        mIcon = options.mIcon;
        mOwner = owner;
        mMapView = mapView;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mMapView.invalidate();
    }

    public void remove() {
        mOwner.remove(this);
        mMapView.invalidate();
    }

    /** Used by the stand-in map view to draw this marker. */
    public void draw(Canvas canvas, Projection projection, Resources res) {
        Bitmap icon = icon(res);
        mPaint.setAlpha(Math.round(mAlpha * 255));
        canvas.drawBitmap(icon, null, screenRect(projection, icon), mPaint);
    }

    /** Used by the stand-in map view to find the tapped marker. */
    public boolean hitTest(Projection projection, Resources res, float x, float y) {
        return screenRect(projection, icon(res)).contains(x, y);
    }

    private RectF screenRect(Projection projection, Bitmap icon) {
        Point point = projection.toScreenLocation(mPosition);
        float left = point.x - icon.getWidth() / 2f;
        return new RectF(left, point.y - icon.getHeight(), left + icon.getWidth(), point.y);
    }

    private Bitmap icon(Resources res) {
        Bitmap icon = mIcon == null ? null : mIcon.bitmap(res);
        if (icon != null) {
            return icon;
        }
        // the SDK's default pin stands in for a missing icon: a red dot
        if (sDefaultIcon == null) {
            int size = Math.round(20 * res.getDisplayMetrics().density);
            sDefaultIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            new Canvas(sDefaultIcon).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        return sDefaultIcon;
    }
}
