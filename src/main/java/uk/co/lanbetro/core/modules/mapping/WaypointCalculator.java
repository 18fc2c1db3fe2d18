package uk.co.lanbetro.core.modules.mapping;

import android.app.Activity;
import android.location.Location;
import android.preference.PreferenceManager;

import org.alternativevision.gpx.beans.Waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.TrailBundle;

/**
 * Distance from the user to a waypoint along the trail's track: to the nearest track point, along
 * the track to the point nearest the waypoint, then to the waypoint.
 */
public class WaypointCalculator {
    private static final double METRES_PER_MILE = 1609.344;

    /** Null when there is no location, track or such waypoint. */
    public String distanceAsString(Activity activity, TrailBundle trail, Location userLocation, Integer waypointIndex) {
        if (userLocation == null || trail == null || waypointIndex == null) {
            return null;
        }
        List<Waypoint> waypoints = trail.getWayPoints();
        if (waypoints == null || waypointIndex < 0 || waypointIndex >= waypoints.size()) {
            return null;
        }
        Waypoint target = waypoints.get(waypointIndex);
        if (target.getLatitude() == null || target.getLongitude() == null) {
            return null;
        }
        List<double[]> track = new ArrayList<>();
        if (trail.getTrackPoints() != null) {
            for (Waypoint point : trail.getTrackPoints()) {
                if (point.getLatitude() != null && point.getLongitude() != null) {
                    track.add(new double[]{point.getLatitude(), point.getLongitude()});
                }
            }
        }
        if (track.isEmpty()) {
            return null;
        }

        double[] user = {userLocation.getLatitude(), userLocation.getLongitude()};
        double[] waypoint = {target.getLatitude(), target.getLongitude()};
        int from = nearest(track, user);
        int to = nearest(track, waypoint);
        double metres = distance(user, track.get(from)) + distance(track.get(to), waypoint);
        for (int i = Math.min(from, to); i < Math.max(from, to); i++) {
            metres += distance(track.get(i), track.get(i + 1));
        }

        String units = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_distance_units), "miles");
        if ("miles".equals(units)) {
            return String.format(Locale.getDefault(), "%.1f miles", metres / METRES_PER_MILE);
        }
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }

    private static int nearest(List<double[]> track, double[] point) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < track.size(); i++) {
            double d = distance(point, track.get(i));
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private static double distance(double[] a, double[] b) {
        float[] results = new float[1];
        Location.distanceBetween(a[0], a[1], b[0], b[1], results);
        return results[0];
    }
}
