// Stand-in for the Google Maps SDK (not served): supplies the tile images of a TileOverlay (x, y, zoom in the Google/XYZ scheme).
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile at that place; null means "not available yet". */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
