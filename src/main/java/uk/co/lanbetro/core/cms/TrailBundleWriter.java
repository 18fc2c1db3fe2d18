/*
 * Serialises one trail into its bundle's metadata.json: the trail's fields, its defined waypoints
 * and its waypoint-to-place map become one JSON object written into the current language folder.
 * The folders, including images, are created first through BundleWriter, and their paths are
 * returned so the caller can place downloaded files.
 */
package uk.co.lanbetro.core.cms;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.DefinedWaypoint;
import uk.co.lanbetro.core.model.TrailBundle;

/**
 * Writes Trails/<bundleId>/<language>/metadata.json with contents/ and contents/images/ (the
 * banner's folder); trail.kml and icon@2x.png are downloaded to the contents/ root.
 */
public class TrailBundleWriter extends BundleWriter {

    public TrailBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    public Map<PathType, String> writeBundle(TrailBundle trail) {
        // Only the images media folder is made; no audio, video or documents folders are created.
        Map<PathType, String> paths = createBundleFolders(trail.getBundleId(), PathType.Images);
        JSONObject json = new JSONObject();

        try {
            json.put("title", trail.getTitle());
            // Version is always written as 0.
            json.put("version", 0);
            json.put("type", "trail");
            json.put("order", trail.getOrder());
            json.put("section", trail.getSection());
            json.put("description", trail.getDescription());
            json.put("distance", trail.getDistance());
            json.put("timeTaken", trail.getTimeTaken());
            json.put("pin", trail.getPin());
            json.put("onMap", trail.isIncludeInDefaultMap());
            // Coordinates are left out entirely when the trail has no location, rather than
            // written as zeros.
            if (trail.isLocationAvailable()) {
                json.put("latitude", trail.getLatitude());
                json.put("longitude", trail.getLongitude());
            }

            JSONArray waypoints = new JSONArray();
            for (DefinedWaypoint waypoint : trail.getDefinedWaypoints()) {
                // Each waypoint becomes its own object, in the order getDefinedWaypoints returns
                // them.
                waypoints.put(new JSONObject()
                        .put("title", waypoint.getTitle())
                        .put("description", waypoint.getDescription())
                        .put("latitude", waypoint.getLatitude())
                        .put("longitude", waypoint.getLongitude())
                        .put("placeBundleId", waypoint.getPlaceBundleId()));
            }
            json.put("definedWaypoints", waypoints);

            JSONObject placeMap = new JSONObject();
            for (Map.Entry<Integer, String> entry : trail.getWaypointPlaceMap().entrySet()) {
                // JSON object keys are strings, so the integer key 3 is written as "3".
                placeMap.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            json.put("waypointPlaceMap", placeMap);
        }
        catch (JSONException err) {
            // As for pages, the fields put so far are still written.
            err.printStackTrace();
        }

        // Only the current language's folder receives the file.
        getFileManager().writeToFile(json, paths.get(PathType.EnBase) + "/metadata.json");
        return paths;
    }

    @Override
    public String getBundlesRootPath() {
        return TrailBundle.CONTAINER;
    }
}
