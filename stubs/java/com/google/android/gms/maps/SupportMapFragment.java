// Stand-in for the Google Maps SDK (not served): a support Fragment whose view is the GoogleMap's drawing surface.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        deliverMap();
        return mMap.getView();
    }

    /** The callback runs on the main thread after its view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        if (mMap != null) {
            deliverMap();
        }
    }

    private void deliverMap() {
        final GoogleMap map = mMap;
        Handler handler = new Handler(Looper.getMainLooper());
        for (final OnMapReadyCallback callback : mCallbacks) {
            handler.post(() -> callback.onMapReady(map));
        }
        mCallbacks.clear();
    }
}
