// Stand-in for the Google Maps SDK (not served): a line through points, stroked in screen pixels.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private final float mZIndex;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.mPoints);
        mZIndex = options.mZIndex;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(options.mWidth);
        mPaint.setColor(options.mColor);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getZIndex() {
        return mZIndex;
    }

    /** Used by the stand-in map view to draw this line. */
    public void draw(Canvas canvas, Projection projection) {
        Path path = new Path();
        for (int i = 0; i < mPoints.size(); i++) {
            Point point = projection.toScreenLocation(mPoints.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        canvas.drawPath(path, mPaint);
    }
}
