/*
 * Estimates the distance from the user to a trail waypoint by snapping both onto the trail's track
 * points and summing the track segments between them. It then formats the metres with
 * PageBundle.formatDistance. distanceAsString drives the work, nearest picks the closest track
 * point by scanning all of them, and distance wraps Location.distanceBetween.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.app.Activity;
import android.location.Location;

import org.alternativevision.gpx.beans.Waypoint;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;

/**
 * Distance from the user to a waypoint along the trail's track: to the nearest track point, along
 * the track to the point nearest the waypoint, then to the waypoint.
 */
public class WaypointCalculator {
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
        // Track points lacking either coordinate are dropped, so indices from here on refer to
        // this filtered list, not to getTrackPoints.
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
        // Walks the track from the lower index to the higher one whatever the direction of travel.
        // For example from=5, to=2 sums segments 2-3, 3-4 and 4-5. When both snap to the same
        // point, the loop adds nothing.
        for (int i = Math.min(from, to); i < Math.max(from, to); i++) {
            metres += distance(track.get(i), track.get(i + 1));
        }

        return PageBundle.formatDistance(activity, metres);
    }

    /**
     * Linear scan; ties keep the earlier index because only a strictly smaller distance replaces
     * the best.
     */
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
        // distanceBetween writes the distance in metres into results[0].
        Location.distanceBetween(a[0], a[1], b[0], b[1], results);
        return results[0];
    }
}
