// Stand-in for the MBTiles tile provider add-on (not served): serves a map's tiles from an MBTiles (SQLite) file.
package com.cocoahero.android.gmaps.addons.mapbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

public class MapBoxOfflineTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;

    private final SQLiteDatabase mDatabase;

    /** The context is not needed to open the file. */
    public MapBoxOfflineTileProvider(Context context, File file) {
        mDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // MBTiles rows count from the south (TMS), the map's y from the north
        int row = (1 << zoom) - 1 - y;
        try (Cursor cursor = mDatabase.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[] {String.valueOf(zoom), String.valueOf(x), String.valueOf(row)})) {
            if (cursor.moveToFirst()) {
                return new Tile(TILE_SIZE, TILE_SIZE, cursor.getBlob(0));
            }
        }
        return NO_TILE;
    }
}
