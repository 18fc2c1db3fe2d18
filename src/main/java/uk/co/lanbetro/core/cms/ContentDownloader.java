/*
 * Downloads a batch of assets with a Volley queue, saves each response body through the
 * FileManager at the asset's path, and reports progress and completion to an optional listener.
 * mAssetsDownloading counts the requests still outstanding; each success or error callback
 * decrements it and calls checkIfAllCompleted, which fires downloadsFinished once the count
 * reaches zero. Assets whose request or save failed are collected and, on completion, stored as
 * JSON in shared preferences, so getFailedAssetsList can read them back later. The listener must
 * be set before the batch finishes, or no report is made.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

import uk.co.lanbetro.core.localisation.Localiser;

public class ContentDownloader {
    private final FileManager mFileManager;
    private final RequestQueue mRequestQueue;
    private final Context mContext;

    private ContentDownloaderListener mListener;
    private int mAssetsDownloading;
    /**
     * Once any request or save in the current batch fails, this stays true, and it decides the
     * success flag passed to downloadsFinished.
     */
    private boolean mError;
    private List<DownloadableAsset> mFailedAssets;

    private static String FAILED_ASSETS_PREFS = "FAILED_ASSETS_PREFS";
    private static String FAILED_ASSETS_PREF = "FAILED_ASSETS";

    public ContentDownloader(Context context,
                             FileManager fileManager) {
        mFileManager = fileManager;
        mRequestQueue = Volley.newRequestQueue(context);
        mContext = context.getApplicationContext();
        mFailedAssets = new ArrayList<>();
    }

    public void downloadContent(final List<DownloadableAsset> assets) {
        // Starts from the full count and subtracts assets skipped for having no URL, so three
        // assets with one empty URL leave a count of two; an empty list leaves zero, and the call
        // below reports completion at once.
        mAssetsDownloading = assets.size();
        // Each batch reports only its own failures.
        mError = false;
        mFailedAssets.clear();

        for (final DownloadableAsset asset : assets) {
            if (!addDownloadToQueue(asset)) {
                mAssetsDownloading--;
            }
        }

        checkIfAllCompleted();
    }

    private boolean addDownloadToQueue(final DownloadableAsset asset) {
        // The literal text "null" is treated like a missing URL, as are null and the empty string.
        if (asset.getUrl() == null || asset.getUrl().equals("") || asset.getUrl().equals("null")) {
            Log.d(ContentDownloader.class.getName(),
                    "Not adding null/empty URL for download to " + asset.getPath());
            return false;
        }

        Log.d(ContentDownloader.class.getName(),
                "Adding URL " + asset.getUrl() + " for download to " + asset.getPath());

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET,
                asset.getUrl(),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] bytes) {
                        Log.d(ContentDownloader.class.getName(),
                                "Downloaded URL " + asset.getUrl() + ", saving to " + asset.getPath() + " :" + bytes.length);
                        if (!save(bytes, asset.getPath())) {
                            mFailedAssets.add(asset);
                        }
                        // Decremented whether or not the save succeeded, so the batch still
                        // completes when a write fails.
                        mAssetsDownloading--;
                        checkIfAllCompleted();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mFailedAssets.add(asset);
                        Log.e(ContentDownloader.class.getName(), "Download failed " + asset.getUrl());
                        mAssetsDownloading--;
                        mError = true;
                        checkIfAllCompleted();
                    }
                }
        );

        mRequestQueue.add(request);

        return true;
    }

    private boolean save(byte[] bytes, String path) {
        // A null body or a failed write counts as an error. The count is still decremented by the
        // caller.
        if (bytes == null || !mFileManager.writeToFile(bytes, path)) {
            mError = true;
            return false;
        }
        return true;
    }

    /**
     * Without a listener nothing is reported or stored, though the count keeps falling; completion
     * is only signalled by the callback that brings the count to zero.
     */
    private synchronized void checkIfAllCompleted() {
        if (mListener == null) {
            return;
        }

        if (mAssetsDownloading == 0) {
            // Stores the list even when it is empty, replacing any list kept from an earlier
            // batch.
            storeFailedAssetsList();
            mListener.progress(Localiser.INSTANCE.stringForIdentifier("DownloaderAllMediaDownloaded"));
            // Success means no request failed and every response body was saved.
            mListener.downloadsFinished(!mError);
        }
        else {
            // The localised string is a format pattern that receives the remaining count, for
            // example 2 after one of three downloads finishes.
            mListener.progress(String.format(Localiser.INSTANCE.stringForIdentifier("DownloaderMediaFilesRemaining"),
                    mAssetsDownloading));
        }
    }

    public void storeFailedAssetsList() {
        String jsonPrefs = new Gson().toJson(mFailedAssets);
        SharedPreferences prefs = mContext.getSharedPreferences(FAILED_ASSETS_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(FAILED_ASSETS_PREF, jsonPrefs).apply();
    }

    public List<DownloadableAsset> getFailedAssetsList() {
        SharedPreferences prefs = mContext.getSharedPreferences(FAILED_ASSETS_PREFS, Context.MODE_PRIVATE);
        // No stored value gives a new empty list; otherwise Gson reads the JSON back into
        // DownloadableAsset objects, matching fields by name.
        String jsonPrefs = prefs.getString(FAILED_ASSETS_PREF, null);
        if (jsonPrefs == null) {
            return new ArrayList<>();
        }

        Type type = new TypeToken<ArrayList<DownloadableAsset>>(){}.getType();
        return new Gson().fromJson(jsonPrefs, type);
    }

    public void setListener(ContentDownloaderListener listener) {
        mListener = listener;
    }

    public interface ContentDownloaderListener {
        void progress(String message);
        void downloadsFinished(boolean success);
    }

}
