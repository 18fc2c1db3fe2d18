// Stand-in for the Google Maps SDK (not served): the settings a Marker is added with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;
    String mSnippet;
    BitmapDescriptor mIcon;
    float mZIndex;
    float mAlpha = 1f;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        mAlpha = alpha;
        return this;
    }
}
