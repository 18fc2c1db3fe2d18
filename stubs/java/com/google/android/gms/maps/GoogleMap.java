// Stand-in for the Google Maps SDK (not served): keeps markers, lines, overlays, map type and camera, and draws them in its view (no base tiles are fetched).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        /** True when the click was handled; false lets the map centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final RenderView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<GroundOverlay> mGroundOverlays = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();

    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private float mMinZoom = MIN_ZOOM;
    private float mMaxZoom = MAX_ZOOM;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;

    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapLoadedCallback mMapLoadedCallback;

    private boolean mLaidOut;
    private boolean mCameraChangePending;

    GoogleMap(Context context) {
        mView = new RenderView(context);
    }

    View getView() {
        return mView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mView);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        mView.invalidate();
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, mView);
        mGroundOverlays.add(overlay);
        mView.invalidate();
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, mView);
        mTileOverlays.add(overlay);
        mView.invalidate();
        return overlay;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * Only stores the flag. The SDK throws SecurityException here when location permission has not
     * been granted, and it draws a location dot; this class draws none.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float minZoom) {
        mMinZoom = minZoom;
        if (mCamera.zoom < minZoom) {
            setCamera(mCamera);
        }
    }

    public void setMaxZoomPreference(float maxZoom) {
        mMaxZoom = maxZoom;
        if (mCamera.zoom > maxZoom) {
            setCamera(mCamera);
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), tileSize());
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(mCamera, mView.getWidth(), mView.getHeight(), tileSize()));
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /** Called once, after the map view's first layout (at once if that has happened). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        if (mLaidOut) {
            dispatchMapLoaded();
        }
    }

    private float tileSize() {
        return 256 * mView.getResources().getDisplayMetrics().density;
    }

    private void setCamera(CameraPosition camera) {
        float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, camera.zoom));
        mCamera = CameraPosition.fromLatLngZoom(camera.target, zoom);
        mView.invalidate();
        dispatchCameraChange();
    }

    /** Like the SDK, listeners hear of moves asynchronously, and only once the map has a size. */
    private void dispatchCameraChange() {
        if (!mLaidOut || mCameraChangePending) {
            return;
        }
        mCameraChangePending = true;
        mHandler.post(() -> {
            mCameraChangePending = false;
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(mCamera);
            }
        });
    }

    private void dispatchMapLoaded() {
        final OnMapLoadedCallback callback = mMapLoadedCallback;
        if (callback == null) {
            return;
        }
        mMapLoadedCallback = null;
        mHandler.post(callback::onMapLoaded);
    }

    private void onLaidOut() {
        if (!mLaidOut) {
            mLaidOut = true;
            // the first render reports the starting camera
            dispatchCameraChange();
            dispatchMapLoaded();
        }
    }

    /** Top-most marker first: higher z-index, then later added. */
    private List<Marker> markersTopFirst() {
        List<Marker> markers = new ArrayList<>(mMarkers);
        Collections.reverse(markers);
        Collections.sort(markers, (a, b) -> Float.compare(b.getZIndex(), a.getZIndex()));
        return markers;
    }

    private void onTap(float x, float y) {
        Projection projection = getProjection();
        for (Marker marker : markersTopFirst()) {
            if (marker.hitTest(projection, mView.getResources(), x, y)) {
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    // The SDK's default for an unhandled marker click also opens the marker's info
                    // window; here the camera only re-centres on the marker.
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
    }

    private void drawMap(Canvas canvas) {
        // Draws a flat colour per map type instead of map tiles. Any type other than none or
        // satellite is drawn as normal, and the SDK's terrain and hybrid constants are not defined
        // here.
        switch (mMapType) {
            case MAP_TYPE_NONE:
                canvas.drawColor(0xffe0e0e0);
                break;
            case MAP_TYPE_SATELLITE:
                canvas.drawColor(0xff3a4a34);
                break;
            default:
                canvas.drawColor(0xfff2efe9);
                break;
        }

        Projection projection = getProjection();
        for (TileOverlay overlay : mTileOverlays) {
            overlay.draw(canvas, projection, mCamera.zoom);
        }
        for (GroundOverlay overlay : mGroundOverlays) {
            overlay.draw(canvas, projection, mView.getResources());
        }
        List<Polyline> polylines = new ArrayList<>(mPolylines);
        Collections.sort(polylines, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (Polyline polyline : polylines) {
            polyline.draw(canvas, projection);
        }
        // markers always sit above lines and overlays
        List<Marker> markers = markersTopFirst();
        for (int i = markers.size() - 1; i >= 0; i--) {
            markers.get(i).draw(canvas, projection, mView.getResources());
        }
    }

    private final class RenderView extends View {
        private float mDownX;
        private float mDownY;

        RenderView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w > 0 && h > 0) {
                onLaidOut();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawMap(canvas);
        }

        /**
         * Handles only taps on markers. Dragging and pinching, which pan and zoom the SDK's map,
         * do nothing here.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getX();
                mDownY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                onTap(event.getX(), event.getY());
            }
            return true;
        }
    }
}
