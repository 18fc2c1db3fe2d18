package uk.co.lanbetro.core.model;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.lanbetro.core.R;

/**
 * A page (type 0, metadata "page") or a place (type 1, metadata "place") in PageBundles, as
 * PageBundleWriter writes it.
 */
public class PageBundle extends LanbeTroBundle {
    public static final String CONTAINER = "PageBundles";
    /** Metres; used when a place gives no trigger radius. */
    public static final double DEFAULT_TRIGGER_RADIUS = 50;
    private static final double METRES_PER_MILE = 1609.344;

    private String mTitle = "";
    private String mSubtitle;
    private int mType;
    private String mSection;
    private List<String> mApplicableContentThemeIds = new ArrayList<>();
    private double mLatitude;
    private double mLongitude;
    private double mTriggerRadius = DEFAULT_TRIGGER_RADIUS;
    private boolean mIncludeInDefaultMap;
    private boolean mPinOnly;
    private String[] mBadgeGroups = new String[0];
    private String mPinName;
    private String mBeaconId;

    public PageBundle(Context context, String bundleId) {
        super(context, bundleId);
    }

    /** version and timestamp are not kept (the writer always writes version 0); load reads the stored metadata. */
    public PageBundle(Context context, String bundleId, int version, long timestamp, boolean load) {
        super(context, bundleId);
        if (load) {
            loadBundle();
        }
    }

    /** type is the metadata string, "page" or "place". */
    public PageBundle(Context context, String bundleId, String type) {
        super(context, bundleId);
        mType = "place".equals(type) ? 1 : 0;
    }

    @Override
    protected String getContainer() {
        return CONTAINER;
    }

    @Override
    protected void readMetadata(JSONObject json) {
        mTitle = string(json, "title", "");
        mType = "place".equals(getMetadataType()) ? 1 : 0;
        mSection = string(json, "section", null);
        mApplicableContentThemeIds = strings(json.optJSONArray("tour"));
        mLatitude = json.optDouble("latitude", 0);
        mLongitude = json.optDouble("longitude", 0);
        mTriggerRadius = json.optDouble("triggerRadius", DEFAULT_TRIGGER_RADIUS);
        mIncludeInDefaultMap = json.optBoolean("onMap");
        mPinOnly = json.optBoolean("pinOnly");
        mBadgeGroups = strings(json.optJSONArray("badgeGroups")).toArray(new String[0]);
        mPinName = string(json, "pinName", null);
        String beacon = string(json, "beacon", null);
        mBeaconId = beacon == null || beacon.isEmpty() ? null : beacon;
        mSubtitle = string(json, "subtitle", null);
    }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public String getSubtitle() { return mSubtitle; }
    public void setSubtitle(String subtitle) { mSubtitle = subtitle; }

    public int getType() { return mType; }
    public void setType(int type) { mType = type; }

    public boolean isPlace() { return mType == 1; }

    public String getSection() { return mSection; }
    public void setSection(String section) { mSection = section; }

    /** Metadata "tour": ids of the content themes the page belongs to. */
    public List<String> getApplicableContentThemeIds() { return mApplicableContentThemeIds; }

    public double getLatitude() { return mLatitude; }
    public void setLatitude(double latitude) { mLatitude = latitude; }

    public double getLongitude() { return mLongitude; }
    public void setLongitude(double longitude) { mLongitude = longitude; }

    /** Metres. */
    public double getTriggerRadius() { return mTriggerRadius; }

    public boolean hasBadge() { return mBadgeGroups.length > 0; }

    // Both is- and get- forms: Java calls isX(), Kotlin assigns the property x.
    public boolean isIncludeInDefaultMap() { return mIncludeInDefaultMap; }
    public boolean getIncludeInDefaultMap() { return mIncludeInDefaultMap; }
    public void setIncludeInDefaultMap(boolean includeInDefaultMap) { mIncludeInDefaultMap = includeInDefaultMap; }

    public boolean isPinOnly() { return mPinOnly; }
    public boolean getPinOnly() { return mPinOnly; }
    public void setPinOnly(boolean pinOnly) { mPinOnly = pinOnly; }

    public String[] getBadgeGroups() { return mBadgeGroups; }
    public void setBadgeGroups(String[] badgeGroups) { mBadgeGroups = badgeGroups == null ? new String[0] : badgeGroups; }

    public String getPinName() { return mPinName; }
    public void setPinName(String pinName) { mPinName = pinName; }

    /** "<major> <minor>", or null for a place without beacon. */
    public String getBeaconId() { return mBeaconId; }

    /**
     * A null id is kept as "": the updater splits the id it has just set (MagnusUpdater), and an
     * empty "beacon" reads back as null.
     */
    public void setBeaconId(String beaconId) { mBeaconId = beaconId == null ? "" : beaconId; }

    /** Metres from location, or -1 when unknown (no location, or not a place). */
    public double getDistance(Location location) {
        if (location == null || !isPlace()) {
            return -1;
        }
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), mLatitude, mLongitude, result);
        return result[0];
    }

    /** The distance in the user's units, or "" when unknown. */
    public String getDistanceString(Context context, Location location) {
        double distance = getDistance(location);
        return distance < 0 ? "" : formatDistance(context, distance);
    }

    public double getDistanceFrom(Location location) {
        return getDistance(location);
    }

    public String getDistanceFromString(Context context, Location location) {
        return getDistanceString(context, location);
    }

    /** Metres as "1.2 miles" or "2.0 km", after the pref_distance_units setting (default miles). */
    public static String formatDistance(Context context, double metres) {
        String units = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_distance_units), "miles");
        if ("km".equals(units)) {
            return String.format(Locale.UK, "%.1f km", metres / 1000);
        }
        return String.format(Locale.UK, "%.1f miles", metres / METRES_PER_MILE);
    }

    /** The place icon the updater crops from the first photo. */
    public File getBadgePath() {
        return new File(getPathToBundleContent(), "badge.png");
    }

    /** An image in contents/images; name comes without extension from the media library. */
    public File getImagePath(String name) {
        return new File(new File(getPathToBundleContent(), "images"), name);
    }
}
