package uk.co.lanbetro.core.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.services.LocationHelper;

/**
 * Base of every screen: keeps the last location and the place of the last seen beacon, and passes
 * both on to the current BaseFragment.
 */
public class BaseActivity extends AppCompatActivity implements LocationHelper.LocationHelperDelegate {

    private LocationHelper mLocationHelper;
    private Location mLastLocation;
    private PageBundle mClosestBeaconPlace;
    private final Set<String> mSeenBeaconIds = new HashSet<>();
    private boolean mFindingBeacons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationHelper = new LocationHelper(this, this);
    }

    /**
     * Screens that show the user's position return true: they get location updates while
     * started. Others connect only when asked (settings).
     */
    protected boolean usesLocation() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart rather than onResume: the permission prompt only pauses the activity, so a
        // denial does not re-trigger the request.
        if (usesLocation()) {
            mLocationHelper.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFindingBeacons) {
            startBeaconFinder();
        }
    }

    @Override
    protected void onPause() {
        if (mFindingBeacons) {
            BeaconManager.INSTANCE.stopFinding();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLocationHelper.disconnect();
        super.onStop();
    }

    /**
     * The LocationHelper asks through the activity, so its answer is completed here: connect when
     * granted, the denied alert otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LocationHelper.REQUEST_LOCATION_PERMISSION) {
            boolean granted = false;
            for (int result : grantResults) {
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                mLocationHelper.connect();
            } else {
                userDeniedAccessToLocation();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROADCAST_PERMISSION_CHANGED"));
    }

    public LocationHelper getLocationHelper() {
        return mLocationHelper;
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    public PageBundle getClosestBeaconPlace() {
        return mClosestBeaconPlace;
    }

    @Override
    public void onLocationHelperConnected() {
        // The helper follows this with the last known fix, if any
    }

    @Override
    public boolean locationUpdated(Location location) {
        if (location == null) {
            return false;
        }
        mLastLocation = location;
        BaseApplication.mLastKnownLocation = location;
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.locationUpdated();
        }
        return false;
    }

    /**
     * Shown once; settings clears the flag to allow it again.
     */
    @Override
    public void userDeniedAccessToLocation() {
        AppPreferences preferences = new AppPreferences(this);
        if (preferences.isLocationDeniedAlertShown()) {
            return;
        }
        preferences.setLocationDeniedAlertShown(true);
        new AlertDialog.Builder(this)
                .setMessage(Localiser.INSTANCE.stringForIdentifier("LocationDeniedMessage"))
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                .show();
    }

    /**
     * Scans for the current fragment's beacons until the activity pauses, and again on resume.
     */
    public void startBeaconFinder() {
        BaseFragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        List<Beacon> beacons = fragment.getBeaconsToFind();
        if (beacons.isEmpty()) {
            return;
        }
        mFindingBeacons = true;
        BeaconManager.INSTANCE.findBeacons(this, beacons, beacon -> {
            beaconSeen(beacon);
            return Unit.INSTANCE;
        });
    }

    /**
     * Sightings carry no signal strength, so the place of the latest sighting counts as closest.
     */
    private void beaconSeen(Beacon beacon) {
        boolean firstSighting = mSeenBeaconIds.add(beacon.getInternalID());
        for (PageBundle place : LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class)) {
            if (beacon.getInternalID().equals(place.getBeaconId())) {
                mClosestBeaconPlace = place;
                break;
            }
        }
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onBeaconFound(beacon, firstSighting);
        }
    }

    private BaseFragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof BaseFragment) {
                return (BaseFragment) fragments.get(i);
            }
        }
        return null;
    }
}
