/*
 * Tracks which bundles are already stored and when the content as a whole was last updated, so an
 * update run can skip unchanged bundles. Per-bundle last-modified strings live in a map keyed by
 * bundle id and current language. load and save move this map, as JSON, and the overall date, as
 * epoch milliseconds, to and from shared preferences.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.localisation.Localiser;

public class PreferencesBundleRegistry implements BundleRegistry {
    private static final String BUNDLE_REGISTRY_PREFS = "BUNDLE_REGISTRY_PREFS";
    private static final String PREF_REGISTRY = "REGISTRY";
    private static final String PREF_LAST_UPDATED = "LAST_UPDATED";
    private Map<String, String> mRegistry;
    private Date mLastModifiedDate;
    private final Context mContext;

    public PreferencesBundleRegistry(Context context) {
        mContext = context.getApplicationContext();
        mRegistry = new HashMap<>();
        // Until load is called the date is the epoch, so isFirstUpdateRequired is false and
        // isUpdateRequired is true for any later date.
        mLastModifiedDate = new Date(0);
    }

    public void load() {
        // Clearing first means that a date missing from preferences leaves the date null, which
        // makes isFirstUpdateRequired true; a JSON parse failure keeps the entries read before it.
        clear();

        SharedPreferences prefs = getPreferences();
        String json = prefs.getString(PREF_REGISTRY, null);

        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                for (Iterator<String> i = obj.keys(); i.hasNext();) {
                    String key = i.next();
                    mRegistry.put(key, obj.getString(key));
                }
            }
            catch (JSONException err) {
                err.printStackTrace();
            }
        }

        long updated = prefs.getLong(PREF_LAST_UPDATED, 0);
        if (updated != 0) {
            mLastModifiedDate = new Date(updated);
        }
    }

    public void save() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_REGISTRY, new JSONObject(mRegistry).toString());

        // A null date writes nothing, which leaves any earlier stored date in place.
        if (mLastModifiedDate != null) {
            editor.putLong(PREF_LAST_UPDATED, mLastModifiedDate.getTime());
        }

        editor.apply();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(BUNDLE_REGISTRY_PREFS, Context.MODE_PRIVATE);
    }

    public void clear() {
        mRegistry.clear();
        mLastModifiedDate = null;
    }

    public void registerBundle(String id, String lastModifiedDate) {
        mRegistry.put(keyForBundleId(id), lastModifiedDate);
    }

    public boolean hasBundleChanged(String id, String lastModifiedDate) {
        String storedLastModifiedDate = mRegistry.get(keyForBundleId(id));

        // Dates are compared as exact strings, so an unseen bundle or any difference in the text
        // counts as changed.
        if (storedLastModifiedDate == null || !storedLastModifiedDate.equals(lastModifiedDate)) {
            return true;
        }

        return false;
    }

    public boolean isBundleNew(String id) {
        String storedLastModifiedDate = mRegistry.get(keyForBundleId(id));
        return storedLastModifiedDate == null;
    }

    private String keyForBundleId(String id) {
        // Bundle 42 in language en gets the key 42_en, so after a language switch every bundle
        // looks new.
        return String.format("%s_%s", id, Localiser.INSTANCE.getCurrentLanguage());
    }

    public void updateLastModifiedDate(Date date) {
        mLastModifiedDate = date;
    }

    public boolean isUpdateRequired(Date latestVersionsUpdate) {
        // The incoming date must be strictly later; an equal date needs no update.
        if (mLastModifiedDate == null || latestVersionsUpdate.after(mLastModifiedDate)) {
            return true;
        }

        return false;
    }

    public boolean isFirstUpdateRequired() {
        return mLastModifiedDate == null;
    }
}
