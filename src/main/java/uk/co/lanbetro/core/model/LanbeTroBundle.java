package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.storage.StorageManager;

/**
 * A bundle on disk: <base>/<container>/<bundleId>/<language>/metadata.json plus contents/.
 * Subclasses need a public (Context, String bundleId) constructor so LanbeTroBundleManager can
 * build them.
 */
public abstract class LanbeTroBundle {
    private static final String FALLBACK_LANGUAGE = "en";

    private final Context mContext;
    private final String mBundleId;
    private String mMetadataType;
    private int mOrder;
    private boolean mLoaded;

    public LanbeTroBundle(Context context, String bundleId) {
        mContext = context;
        mBundleId = bundleId;
    }

    /** Folder name under the storage base, e.g. "PageBundles". */
    protected abstract String getContainer();

    /**
     * Reads the subclass's fields on every loadBundle. The Kotlin bundles read theirs once, at
     * construction, into vals, and do not override it.
     */
    protected void readMetadata(JSONObject json) {
    }

    public Context getContext() {
        return mContext;
    }

    public String getBundleId() {
        return mBundleId;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    String getMetadataType() {
        return mMetadataType;
    }

    boolean isLoaded() {
        return mLoaded;
    }

    /** All languages of the bundle. */
    public File getPathToBundle() {
        return new File(new File(StorageManager.INSTANCE.getDir(mContext), getContainer()), mBundleId);
    }

    /** The current language's folder, or the English one when that language is absent. */
    public File getPathToBundleLanguage() {
        File language = new File(getPathToBundle(), Localiser.INSTANCE.getCurrentLanguage());
        return language.exists() ? language : new File(getPathToBundle(), FALLBACK_LANGUAGE);
    }

    public File getPathToBundleContent() {
        return new File(getPathToBundleLanguage(), "contents");
    }

    /** (Re)reads metadata.json. A bundle without one stays unloaded. */
    public void loadBundle() {
        JSONObject json = readMetadataJson();
        if (json == null) {
            return;
        }

        mMetadataType = string(json, "type", null);
        mOrder = json.optInt("order");
        readMetadata(json);
        mLoaded = true;
    }

    /** metadata.json of the language folder, or null when missing or unreadable. */
    protected JSONObject readMetadataJson() {
        File file = new File(getPathToBundleLanguage(), "metadata.json");
        if (!file.exists()) {
            return null;
        }

        try {
            return new JSONObject(readText(file));
        }
        catch (IOException | JSONException e) {
            Log.e(LanbeTroBundle.class.getName(), "Cannot read " + file + ": " + e);
            return null;
        }
    }

    static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The string at key, or fallback when missing or JSON null. */
    protected static String string(JSONObject json, String key, String fallback) {
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }

    protected static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
