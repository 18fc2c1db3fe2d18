package uk.co.lanbetro.core.cms;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.util.Date;

import org.json.JSONObject;

/**
 * Asks the content server when its data changed (the Last-Modified header of a HEAD request to
 * the data URL) and downloads the data JSON. Listeners are called on the main thread.
 */
public class RemoteBundleDownloader {
    private static RequestQueue sRequestQueue;

    private final String mDataUrl;

    public interface DataLastUpdatedListener {
        void dataLastUpdated(Date date, String errorDescription, VolleyError error);
    }

    public interface DownloadListener {
        void dataDownloaded(JSONObject json, String errorDescription, VolleyError error);
    }

    /** Only dataUrl is used; the other arguments are accepted as the caller passes them (empty). */
    public RemoteBundleDownloader(String unused1, String unused2, String unused3, String dataUrl, String unused4) {
        mDataUrl = dataUrl;
    }

    /** date is null on failure, with a non-null errorDescription. */
    public void checkForWhenDataLastUpdated(final DataLastUpdatedListener listener) {
        Request<Date> request = new Request<Date>(Request.Method.HEAD, mDataUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.dataLastUpdated(null, describe(error), error);
            }
        }) {
            @Override
            protected Response<Date> parseNetworkResponse(NetworkResponse response) {
                String lastModified = response.headers == null ? null : response.headers.get("Last-Modified");
                long time = lastModified == null ? 0 : HttpHeaderParser.parseDateAsEpoch(lastModified);
                if (time == 0) {
                    return Response.error(new ParseError(new Exception("No Last-Modified date from " + mDataUrl)));
                }
                return Response.success(new Date(time), null);
            }

            @Override
            protected void deliverResponse(Date date) {
                listener.dataLastUpdated(date, null, null);
            }
        };
        request.setShouldCache(false);
        requestQueue().add(request);
    }

    /** json is null on failure. */
    public void simpleDownloadData(final DownloadListener listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, mDataUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        listener.dataDownloaded(json, null, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.dataDownloaded(null, describe(error), error);
                    }
                });
        request.setShouldCache(false);
        requestQueue().add(request);
    }

    private static String describe(VolleyError error) {
        if (error.networkResponse != null) {
            return "The content server answered HTTP " + error.networkResponse.statusCode;
        }
        if (error.getMessage() != null) {
            return error.getMessage();
        }
        return error.getCause() != null ? error.getCause().toString() : error.getClass().getSimpleName();
    }

    // No Context is passed in, so the queue is built without Volley.newRequestQueue; it delivers
    // on the main looper.
    private static synchronized RequestQueue requestQueue() {
        if (sRequestQueue == null) {
            sRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sRequestQueue.start();
        }
        return sRequestQueue;
    }
}
