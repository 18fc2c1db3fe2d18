/*
 * Decides whether a new location fix should replace the current best one, weighing age first, then
 * accuracy, then whether both fixes come from the same provider.
 */
package uk.co.lanbetro.core;

import android.location.Location;

public class LocationUtil {
    private static final long TWO_MINUTES_MS = 2 * 60 * 1000;

    /** Whether a new fix should replace the current best one (newer, more accurate, same provider). */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // A gap of over two minutes settles the choice whatever the accuracy: a fix three minutes
        // newer wins and one three minutes older loses.
        if (timeDelta > TWO_MINUTES_MS) {
            return true;
        } else if (timeDelta < -TWO_MINUTES_MS) {
            return false;
        }
        boolean isNewer = timeDelta > 0;

        // Accuracy is a radius, so a negative delta means the new fix is tighter; the cast
        // truncates toward zero, so 10.4 m against 10.9 m gives 0, not a win.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isFromSameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());

        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta <= 0) {
            return true;
        }
        // A newer fix up to 200 m less accurate still wins, but only from the same provider.
        return isNewer && accuracyDelta <= 200 && isFromSameProvider;
    }
}
