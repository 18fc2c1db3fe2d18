/*
 * update writes one record per asset in a single transaction and marks records of the bundle that
 * are no longer listed for deletion. pendingAssets returns every record whose action is not None,
 * with its path set to the storage-relative destination file. Once an action has been carried out,
 * markDone either removes the record (a deletion) or sets its action back to None. The action
 * column is the state these methods share.
 */
package uk.co.lanbetro.core.modules.updater;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.lanbetro.core.cms.DownloadableAsset;
import uk.co.lanbetro.core.model.LanbeTroBundle;
import uk.co.lanbetro.core.storage.StorageManager;

/**
 * Records of the updater's assets and what remains to be done with each (the asset downloader
 * carries the actions out). A record is keyed by its destination file, relative to the storage
 * base: {@code <container>/<bundleId>/<lang>/contents/<asset path>}. Each call closes the
 * database again, as no caller closes it.
 */
public class MagnusUpdaterDatabase extends SQLiteOpenHelper {

    /**
     * Single table; its columns are created in onCreate.
     */
    private static final String TABLE = "assets";

    private final Context mContext;

    public MagnusUpdaterDatabase(Context context) {
        // Schema version 1 with an empty onUpgrade: raising the version alone would leave the
        // existing table as it is.
        super(context.getApplicationContext(), "magnus_updater.db", null, 1);
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // file is the primary key, so each destination has one record. action holds a
        // ContentAction name, and lastUpdated holds milliseconds or null.
        db.execSQL("CREATE TABLE " + TABLE + " (file TEXT PRIMARY KEY, parent TEXT, section TEXT,"
                + " resourceId TEXT, url TEXT, path TEXT, relativePath TEXT, contentType TEXT,"
                + " lastUpdated INTEGER, action TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * New and changed assets are marked for download (keeping a preset crop-to-icon action),
     * unchanged ones keep a download still pending from a failed run and are otherwise left
     * alone. Records of this bundle that are no longer listed are marked for deletion.
     */
    public void update(List<DownloadableAsset> assets, LanbeTroBundle bundle, String section) {
        String base = StorageManager.INSTANCE.getDir(mContext).getAbsolutePath();
        // Strips the base and its separator to give the bundle's content folder relative to the
        // base; e.g. base /s and content /s/c/b/en/contents give c/b/en/contents. The content
        // folder must lie under the base.
        String contents = bundle.getPathToBundleContent().getAbsolutePath().substring(base.length() + 1);

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Every key listed in this call, used after the loop to find records that have gone.
            Set<String> files = new HashSet<>();
            for (DownloadableAsset asset : assets) {
                String file = new File(contents, asset.getPath()).getPath();
                files.add(file);
                // Milliseconds, boxed so that a missing date stays null and is compared as such
                // below.
                Long lastUpdated = asset.getLastUpdated() == null ? null : asset.getLastUpdated().getTime();

                // Action for a new or changed asset: crop-to-icon is kept, and every other
                // incoming action becomes Download.
                DownloadableAsset.ContentAction action = asset.getAction() == DownloadableAsset.ContentAction.DownloadThenCropToIcon
                        ? DownloadableAsset.ContentAction.DownloadThenCropToIcon
                        : DownloadableAsset.ContentAction.Download;
                Cursor c = db.query(TABLE, new String[]{"url", "lastUpdated", "action"}, "file = ?",
                        new String[]{file}, null, null, null);
                if (c.moveToFirst()) {
                    // Unchanged means the same URL and the same date, with two null dates counting
                    // as equal; a stored null against a new 1000 counts as changed.
                    boolean unchanged = asset.getUrl().equals(c.getString(0))
                            && (c.isNull(1) ? lastUpdated == null : lastUpdated != null && lastUpdated == c.getLong(1));
                    DownloadableAsset.ContentAction stored = DownloadableAsset.ContentAction.valueOf(c.getString(2));
                    if (unchanged) {
                        // An unchanged asset keeps its stored action, so a download left by a
                        // failed run stays pending; a pending Delete becomes None, because the
                        // asset is listed again and a deletion already carried out has removed the
                        // record.
                        action = stored == DownloadableAsset.ContentAction.Delete ? DownloadableAsset.ContentAction.None : stored;
                    }
                }
                c.close();

                ContentValues values = new ContentValues();
                values.put("file", file);
                values.put("parent", bundle.getBundleId());
                values.put("section", section);
                values.put("resourceId", asset.getResourceId());
                values.put("url", asset.getUrl());
                values.put("path", asset.getPath());
                values.put("relativePath", asset.getRelativePath());
                values.put("contentType", asset.getContentType().name());
                values.put("lastUpdated", lastUpdated);
                values.put("action", action.name());
                // Replace rewrites the whole row, so every column is set here, and parent and
                // section follow the latest call.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // Records of this bundle missing from the list are marked Delete; records of other
            // bundles are untouched.
            Cursor c = db.query(TABLE, new String[]{"file"}, "parent = ?", new String[]{bundle.getBundleId()},
                    null, null, null);
            while (c.moveToNext()) {
                if (!files.contains(c.getString(0))) {
                    setAction(db, c.getString(0), DownloadableAsset.ContentAction.Delete);
                }
            }
            c.close();
            // Without this, endTransaction rolls back every insert and mark made above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closes the helper's connection after every call; the next call reopens it.
            close();
        }
    }

    /**
     * Removes the records outright and touches no files, so any actions still pending for them are
     * lost.
     */
    public void deleteAllWithParent(String bundleId) {
        getWritableDatabase().delete(TABLE, "parent = ?", new String[]{bundleId});
        close();
    }

    public void deleteAllInSection(String section) {
        getWritableDatabase().delete(TABLE, "section = ?", new String[]{section});
        close();
    }

    /**
     * Assets with an action other than None. Each one's path is its destination file relative to
     * the storage base.
     */
    public List<DownloadableAsset> pendingAssets() {
        List<DownloadableAsset> assets = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"file", "parent", "resourceId", "url", "relativePath", "contentType", "lastUpdated", "action"},
                "action != ?", new String[]{DownloadableAsset.ContentAction.None.name()}, null, null, null);
        while (c.moveToNext()) {
            DownloadableAsset asset = new DownloadableAsset(c.getString(4), c.getString(3),
                    DownloadableAsset.ContentType.valueOf(c.getString(5)), c.getString(2),
                    c.isNull(6) ? null : new Date(c.getLong(6)));
            // The path is replaced with the file key, so the downloader and markDone work with the
            // storage-relative destination.
            asset.setPath(c.getString(0));
            asset.setParent(c.getString(1));
            // valueOf throws if a stored name matches no ContentAction.
            asset.setAction(DownloadableAsset.ContentAction.valueOf(c.getString(7)));
            assets.add(asset);
        }
        c.close();
        close();
        return assets;
    }

    /**
     * A done deletion forgets the record; anything else is left with nothing to do.
     */
    public void markDone(DownloadableAsset asset) {
        SQLiteDatabase db = getWritableDatabase();
        // Goes by the asset object's action, so the asset must still carry the action
        // pendingAssets gave it.
        if (asset.getAction() == DownloadableAsset.ContentAction.Delete) {
            db.delete(TABLE, "file = ?", new String[]{asset.getPath()});
        } else {
            setAction(db, asset.getPath(), DownloadableAsset.ContentAction.None);
        }
        close();
    }

    /**
     * Takes the open database so update can call it inside its transaction without closing it.
     */
    private void setAction(SQLiteDatabase db, String file, DownloadableAsset.ContentAction action) {
        ContentValues values = new ContentValues();
        values.put("action", action.name());
        db.update(TABLE, values, "file = ?", new String[]{file});
    }
}
