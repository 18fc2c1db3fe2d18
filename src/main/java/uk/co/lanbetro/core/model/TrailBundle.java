/*
 * Loads a trail's metadata into fields on each loadBundle and derives map data from it. The track
 * line is parsed lazily from the KML file, there is one GPX Waypoint per defined waypoint, and a
 * bounding box covers both. Every path resolves through the language folder's contents directory,
 * so images, badge and track follow the current language, with English as the fallback.
 */
package uk.co.lanbetro.core.model;

import android.content.Context;
import android.text.Html;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.alternativevision.gpx.beans.Waypoint;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import trikita.log.Log;

/**
 * A walking trail in Trails, as TrailBundleWriter writes it. The track comes from the downloaded
 * contents/trail.kml, the numbered waypoints from the defined waypoints.
 */
public class TrailBundle extends LanbeTroBundle {
    public static final String CONTAINER = "Trails";

    private String mTitle = "";
    private String mDescription = "";
    private String mDistance = "";
    private String mTimeTaken = "";
    private String mSection;
    private double mLatitude;
    private double mLongitude;
    private boolean mLocationAvailable;
    /**
     * Stays true unless the metadata says otherwise, so a trail without "onMap" appears on the
     * default map.
     */
    private boolean mIncludeInDefaultMap = true;
    private String mPin;
    private List<DefinedWaypoint> mDefinedWaypoints = new ArrayList<>();
    /**
     * The TreeMap keeps waypoint indices ascending, so getPlaceIdsWithLinkedWaypoints lists place
     * ids in waypoint order.
     */
    private Map<Integer, String> mWaypointPlaceMap = new TreeMap<>();
    /**
     * Null means the track has not been parsed yet; an empty list means it was parsed and holds no
     * points.
     */
    private List<Waypoint> mTrackPoints;

    /**
     * Neither constructor reads metadata; fields keep their defaults until loadBundle runs.
     */
    public TrailBundle(Context context, String bundleId) {
        super(context, bundleId);
    }

    /** version and timestamp are not kept: the writer always writes version 0. */
    public TrailBundle(Context context, String bundleId, int version, long timestamp) {
        super(context, bundleId);
    }

    @Override
    protected String getContainer() {
        return CONTAINER;
    }

    @Override
    protected void readMetadata(JSONObject json) {
        mTitle = string(json, "title", "");
        mDescription = string(json, "description", "");
        mDistance = string(json, "distance", "");
        mTimeTaken = string(json, "timeTaken", "");
        mSection = string(json, "section", null);
        // The presence of both keys, not their values, decides availability, so an explicitly
        // stored 0,0 still counts as a location.
        mLocationAvailable = json.has("latitude") && json.has("longitude");
        mLatitude = json.optDouble("latitude", 0);
        mLongitude = json.optDouble("longitude", 0);
        mIncludeInDefaultMap = json.optBoolean("onMap", true);
        mPin = string(json, "pin", null);

        mDefinedWaypoints = new ArrayList<>();
        JSONArray waypoints = json.optJSONArray("definedWaypoints");
        for (int i = 0; waypoints != null && i < waypoints.length(); i++) {
            JSONObject w = waypoints.optJSONObject(i);
            // A waypoint missing a title or description gets an empty string, and missing
            // coordinates become 0.
            DefinedWaypoint waypoint = new DefinedWaypoint(string(w, "title", ""), string(w, "description", ""),
                    w.optDouble("latitude", 0), w.optDouble("longitude", 0));
            waypoint.setPlaceBundleId(string(w, "placeBundleId", null));
            mDefinedWaypoints.add(waypoint);
        }

        // Fresh collections on every load mean a reload never mixes in entries from an earlier
        // metadata file.
        mWaypointPlaceMap = new TreeMap<>();
        JSONObject map = json.optJSONObject("waypointPlaceMap");
        if (map != null) {
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON object keys are strings, so each is parsed into its integer index; a
                // non-numeric key throws NumberFormatException out of loadBundle.
                mWaypointPlaceMap.put(Integer.valueOf(key), map.optString(key));
            }
        }

        // Dropping the parsed track makes the next getTrackPoints reread trail.kml, which may sit
        // in another language folder after the language changes.
        mTrackPoints = null;
    }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    /** HTML. */
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }

    /** The description's first paragraph as plain text. */
    @SuppressWarnings("deprecation")
    public String getSummary() {
        // Html.fromHtml separates paragraphs with a blank line, so the first double newline ends
        // the first paragraph; for example, "<p>A.</p><p>B.</p>" gives "A.". A null description
        // counts as empty.
        String text = Html.fromHtml(mDescription == null ? "" : mDescription).toString().trim();
        int end = text.indexOf("\n\n");
        return end < 0 ? text : text.substring(0, end);
    }

    /** HTML for the route description screen. */
    public String getRouteDescription() { return mDescription; }

    /** Display text, e.g. "3 miles". */
    public String getDistance() { return mDistance; }
    public void setDistance(String distance) { mDistance = distance; }

    public String getTimeTaken() { return mTimeTaken; }
    public void setTimeTaken(String timeTaken) { mTimeTaken = timeTaken; }

    public String getSection() { return mSection; }
    public void setSection(String section) { mSection = section; }

    public double getLatitude() { return mLatitude; }
    /**
     * Setting either coordinate marks the location available, even if the other coordinate was
     * never set.
     */
    public void setLatitude(double latitude) { mLatitude = latitude; mLocationAvailable = true; }

    public double getLongitude() { return mLongitude; }
    public void setLongitude(double longitude) { mLongitude = longitude; mLocationAvailable = true; }

    public boolean isLocationAvailable() { return mLocationAvailable; }

    public boolean isIncludeInDefaultMap() { return mIncludeInDefaultMap; }

    public String getPin() { return mPin; }
    public void setPin(String pin) { mPin = pin; }

    public List<DefinedWaypoint> getDefinedWaypoints() { return mDefinedWaypoints; }
    public void setDefinedWaypoints(List<DefinedWaypoint> definedWaypoints) { mDefinedWaypoints = definedWaypoints; }

    /** Waypoint index -> place bundle id. */
    public Map<Integer, String> getWaypointPlaceMap() { return mWaypointPlaceMap; }
    /**
     * Copying into a TreeMap keeps the indices sorted and isolates the trail from later changes to
     * the caller's map.
     */
    public void setWaypointPlaceMap(Map<Integer, String> waypointPlaceMap) { mWaypointPlaceMap = new TreeMap<>(waypointPlaceMap); }

    /** The trail's own badge group: its section, as the updater gives its places. */
    public String[] getBadgeGroups() {
        return mSection == null ? new String[0] : new String[]{mSection};
    }

    /** Banner first, then any other images. Only files that exist. */
    public List<File> getImagePaths() {
        List<File> paths = new ArrayList<>();
        // listFiles gives null when the images folder is missing, which leaves the list empty.
        File[] files = new File(getPathToBundleContent(), "images").listFiles();
        if (files != null) {
            // Sorting by path makes the order of the other images stable and alphabetical by name.
            Arrays.sort(files);
            for (File file : files) {
                // The banner goes to the front without a file check; other entries are kept only
                // when they are regular files, so subfolders are skipped.
                if (file.getName().equals("banner.png")) {
                    paths.add(0, file);
                } else if (file.isFile()) {
                    paths.add(file);
                }
            }
        }
        return paths;
    }

    public File getBadgePath() {
        return new File(getPathToBundleContent(), "icon@2x.png");
    }

    /** The route line of contents/trail.kml; empty when there is none. */
    public List<Waypoint> getTrackPoints() {
        if (mTrackPoints == null) {
            // The track is parsed on first use and kept until the next readMetadata. A missing or
            // unreadable file is kept as an empty or partial list and is not retried.
            mTrackPoints = readKmlTrack(new File(getPathToBundleContent(), "trail.kml"));
        }
        return mTrackPoints;
    }

    /** One per defined waypoint, in order. */
    public List<Waypoint> getWayPoints() {
        List<Waypoint> waypoints = new ArrayList<>();
        for (DefinedWaypoint defined : mDefinedWaypoints) {
            // Each call builds new Waypoint objects, so callers may change them without touching
            // the trail's DefinedWaypoints.
            Waypoint waypoint = new Waypoint();
            waypoint.setLatitude(defined.getLatitude());
            waypoint.setLongitude(defined.getLongitude());
            waypoint.setName(defined.getTitle());
            waypoint.setDescription(defined.getDescription());
            waypoints.add(waypoint);
        }
        return waypoints;
    }

    public String getWaypointTitle(int index) {
        return index >= 0 && index < mDefinedWaypoints.size() ? mDefinedWaypoints.get(index).getTitle() : null;
    }

    public String getWaypointDescription(int index) {
        return index >= 0 && index < mDefinedWaypoints.size() ? mDefinedWaypoints.get(index).getDescription() : null;
    }

    public String getPlaceIdForWaypoint(int index) {
        return mWaypointPlaceMap.get(index);
    }

    public String[] getPlaceIdsWithLinkedWaypoints() {
        return mWaypointPlaceMap.values().toArray(new String[0]);
    }

    /** Fills out with [swLat, swLng, neLat, neLng] around the track and waypoints (or the start). */
    public void getBoundingBoxForRoute(double[] out) {
        // Copying the track keeps the waypoints added next out of the list that getTrackPoints
        // holds.
        List<Waypoint> points = new ArrayList<>(getTrackPoints());
        points.addAll(getWayPoints());
        // The trail's start coordinates are the result only when there are no points at all.
        out[0] = out[2] = mLatitude;
        out[1] = out[3] = mLongitude;
        boolean first = true;
        for (Waypoint point : points) {
            double lat = point.getLatitude();
            double lng = point.getLongitude();
            // The first point resets all four bounds to itself, so the start location does not
            // widen the box; for example, points (51.0,-1.0) and (51.2,-0.8) give
            // [51.0,-1.0,51.2,-0.8].
            if (first) {
                out[0] = out[2] = lat;
                out[1] = out[3] = lng;
                first = false;
            }
            out[0] = Math.min(out[0], lat);
            out[1] = Math.min(out[1], lng);
            out[2] = Math.max(out[2], lat);
            out[3] = Math.max(out[3], lng);
        }
    }

    /** Coordinates of the KML's LineStrings; KML writes each point as lng,lat[,alt]. */
    private static List<Waypoint> readKmlTrack(File kml) {
        List<Waypoint> points = new ArrayList<>();
        if (!kml.exists()) {
            return points;
        }

        try (InputStream in = new FileInputStream(kml)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            boolean inLineString = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events; each test checks the event type first, so only
                // tag events reach endsWith, which also matches prefixed names such as
                // kml:LineString.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && name.endsWith("LineString")) {
                    inLineString = true;
                } else if (event == XmlPullParser.END_TAG && name.endsWith("LineString")) {
                    inLineString = false;
                } else if (event == XmlPullParser.START_TAG && inLineString && name.endsWith("coordinates")) {
                    // nextText moves the parser to the end tag; tuples are split on whitespace, so
                    // "-1.5,51.2,0 -1.4,51.3,0" gives two points.
                    for (String tuple : parser.nextText().trim().split("\\s+")) {
                        String[] parts = tuple.split(",");
                        // Tuples with fewer than two values are skipped, and any altitude is
                        // ignored.
                        if (parts.length >= 2) {
                            Waypoint point = new Waypoint();
                            point.setLongitude(Double.valueOf(parts[0]));
                            point.setLatitude(Double.valueOf(parts[1]));
                            points.add(point);
                        }
                    }
                }
            }
        }
        catch (IOException | XmlPullParserException | NumberFormatException e) {
            // On any failure, the points read so far are kept and returned.
            Log.e(TrailBundle.class.getName(), "Cannot read track " + kml + ": " + e);
        }
        return points;
    }
}
