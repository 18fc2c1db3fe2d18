/*
 * connect checks the location permission, registers this listener with each available provider on
 * the main looper, keeps the better of the cached fixes, then tells the delegate it is connected
 * and passes on any fix it has. onLocationChanged stores and forwards each live fix, and
 * disconnect or pause stop all updates. If connect asked for the permission it registered nothing,
 * so it has to be called again once the permission is granted.
 */
package uk.co.lanbetro.core.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import uk.co.lanbetro.core.LocationUtil;
import uk.co.lanbetro.core.R;

/**
 * Location fixes from the GPS and network providers, passed to the delegate. Without the location
 * permission it asks for it when its context is an Activity (the host then reports the result),
 * otherwise it tells the delegate access was denied.
 */
public class LocationHelper implements LocationListener {

    /**
     * Optional: every callback is skipped when the delegate is null.
     */
    public interface LocationHelperDelegate {
        void onLocationHelperConnected();

        /**
         * This class ignores the returned boolean.
         */
        boolean locationUpdated(Location location);

        void userDeniedAccessToLocation();
    }

    /**
     * Request code the host activity matches in its permission result.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 4301;
    /**
     * Passed to LocationManager as the minimum time and distance between updates: at most one
     * every 5 s, and only after 5 m of movement.
     */
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 5;

    private final Context mContext;
    private final LocationHelperDelegate mDelegate;
    /**
     * Set from cached fixes in connect, and replaced unconditionally by each fix in
     * onLocationChanged.
     */
    private Location mLastLocation;

    public LocationHelper(Context context, LocationHelperDelegate delegate) {
        mContext = context;
        mDelegate = delegate;
    }

    public void connect() {
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        // A coarse grant alone is enough to go on.
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (mContext instanceof Activity) {
                // Asks for both permissions and returns without registering.
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            } else if (mDelegate != null) {
                // A non-activity context cannot ask, so this is reported as a denial although the
                // user was never asked.
                mDelegate.userDeniedAccessToLocation();
            }
            return;
        }

        LocationManager manager = locationManager();
        // With no location service, connect returns and the delegate is not told.
        if (manager == null) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // GPS needs the precise permission; an approximate-only grant keeps the network provider.
            if (manager.getAllProviders().contains(provider) && (fine || provider.equals(LocationManager.NETWORK_PROVIDER))) {
                // Callbacks run on the main thread, whatever thread called connect.
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                // Of the providers' cached fixes, the one LocationUtil.isBetterLocation prefers is
                // kept.
                if (last != null && LocationUtil.isBetterLocation(last, mLastLocation)) {
                    mLastLocation = last;
                }
            }
        }
        // The delegate hears that it is connected before the cached fix, so it can get ready
        // before any location arrives.
        if (mDelegate != null) {
            mDelegate.onLocationHelperConnected();
            if (mLastLocation != null) {
                mDelegate.locationUpdated(mLastLocation);
            }
        }
    }

    public void disconnect() {
        LocationManager manager = locationManager();
        if (manager != null) {
            // Removes this listener from both providers in one call; mLastLocation is kept.
            manager.removeUpdates(this);
        }
    }

    /** Stops updates until the next connect(). */
    public void pause() {
        // Same as disconnect; getLastLocation still returns the last fix afterwards.
        disconnect();
    }

    /**
     * On when the preference has never been saved.
     */
    public boolean isAlertAtPlacesOn() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(mContext.getString(R.string.pref_check_alert_at_places), true);
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private LocationManager locationManager() {
        return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Not compared with the stored fix, unlike the cached fixes in connect.
        mLastLocation = location;
        if (mDelegate != null) {
            mDelegate.locationUpdated(location);
        }
    }

    // Not default methods before API 30, so implemented here.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
