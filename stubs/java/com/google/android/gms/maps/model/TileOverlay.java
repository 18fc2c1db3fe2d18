// Stand-in for the Google Maps SDK (not served): draws its provider's Web-Mercator tiles at the camera's whole zoom level.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TileOverlay {
    private static final int CACHE_SIZE = 64;

    private final TileProvider mTileProvider;
    private final View mMapView;
    private boolean mVisible = true;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // "z/x/y" -> decoded tile, or null for NO_TILE
    private final Map<String, Bitmap> mCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /** Made by GoogleMap.addTileOverlay: mapView is the view to redraw. */
    public TileOverlay(TileOverlayOptions options, View mapView) {
        mTileProvider = options.mTileProvider;
        mMapView = mapView;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mMapView.invalidate();
    }

    /** Used by the stand-in map view to draw the tiles covering the canvas. */
    public void draw(Canvas canvas, Projection projection, float zoom) {
        if (!mVisible) {
            return;
        }
        int z = Math.max(0, (int) Math.floor(zoom));
        int n = 1 << z;
        LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = projection.fromScreenLocation(new Point(canvas.getWidth(), canvas.getHeight()));
        int minX = tileX(topLeft.longitude, n);
        int maxX = tileX(bottomRight.longitude, n);
        if (maxX < minX) {
            // the view is wider than the world and the longitudes wrapped
            minX = 0;
            maxX = n - 1;
        }
        int minY = tileY(topLeft.latitude, n);
        int maxY = tileY(bottomRight.latitude, n);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                Bitmap bitmap = tile(x, y, z);
                if (bitmap == null) {
                    continue;
                }
                Point from = projection.toScreenLocation(corner(x, y, n));
                Point to = projection.toScreenLocation(corner(x + 1, y + 1, n));
                canvas.drawBitmap(bitmap, null, new Rect(from.x, from.y, to.x, to.y), mPaint);
            }
        }
    }

    private Bitmap tile(int x, int y, int z) {
        String key = z + "/" + x + "/" + y;
        if (mCache.containsKey(key)) {
            return mCache.get(key);
        }
        Tile tile = mTileProvider.getTile(x, y, z);
        if (tile == null) {
            // not available yet: ask again on the next draw
            return null;
        }
        Bitmap bitmap = tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        mCache.put(key, bitmap);
        return bitmap;
    }

    private static int tileX(double longitude, int n) {
        return clamp((int) Math.floor((longitude + 180) / 360 * n), n);
    }

    private static int tileY(double latitude, int n) {
        double sin = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return clamp((int) Math.floor(y * n), n);
    }

    private static int clamp(int index, int n) {
        return Math.max(0, Math.min(n - 1, index));
    }

    /** North-west corner of tile (x, y). */
    private static LatLng corner(int x, int y, int n) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))));
        // x == n is the east edge, +180, which LatLng would wrap to -180
        double longitude = x == n ? 179.9999999 : (double) x / n * 360 - 180;
        return new LatLng(latitude, longitude);
    }
}
