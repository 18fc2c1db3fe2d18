/*
 * A foreground service that turns device location fixes and beacon sightings into place visits.
 * onStartCommand creates the LocationHelper on first start, reloads the place bundles, connects
 * location updates when location alerts are enabled, and goes foreground with a notification whose
 * stop action sends an intent back to this service. On the first start with beacons enabled it
 * also builds the beacon manager and handler. Location fixes arrive in locationUpdated and beacon
 * IDs arrive in beaconTriggered, and both paths meet in placeEntered. placeEntered applies the
 * active-trail filter, records the visit, optionally auto checks in, and broadcasts and notifies
 * at most once per place per day.
 */
package uk.co.lanbetro.core.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import trikita.log.Log;

import uk.co.lanbetro.core.LocationUtil;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.beacons.BeaconPoiHandler;
import uk.co.lanbetro.core.modules.beacons.NBeaconManager;
import uk.co.lanbetro.core.modules.notifications.NotificationHelper;
import uk.co.lanbetro.core.theme.Theme;

public class LocationService extends Service implements LocationHelper.LocationHelperDelegate {

    public static final String LOCATION_UPDATE_EVENT = LocationService.class.getName() + ".LOCATION_UPDATE_EVENT";
    public static final String LOCATION_UPDATE_LATITUDE_EXTRA = LocationService.class.getName() + ".latitude";
    public static final String LOCATION_UPDATE_LONGITUDE_EXTRA = LocationService.class.getName() + ".longitude";
    public static final String TRAIL_STARTED_EVENT = LocationService.class.getName() + ".trailStarted";

    /**
     * Serves only as the provider label for the synthetic Location objects built from place
     * coordinates, which exist just so distanceTo can be called.
     */
    private static final String FAKE_LOCATION_PROVIDER = "geocoded";
    private static final String TAG = LocationService.class.getCanonicalName();

    private LocationHelper mLocationHelper;
    /**
     * The fix most recently accepted by LocationUtil.isBetterLocation. It is null until the first
     * accepted fix, and rejected fixes never replace it.
     */
    private Location mLastKnown;
    /**
     * Reloaded by refreshPlaces on every normal start command. While it is null, both location
     * matching and beacon matching do nothing.
     */
    private List<PageBundle> mPlaces;
    private CheckInManager mCheckInManager;
    private NBeaconManager mBeaconManager;
    private BeaconPoiHandler mBeaconPoiHandler;
    private BroadcastReceiver mTrailStartedReceiver;
    /**
     * Becomes true after the first normal start command, so repeated starts reuse the same
     * LocationHelper and beacon objects instead of creating new ones.
     */
    private boolean mInitialised;

    public static final String INTENT_PLACE_FOUND = "PLACE_FOUND";
    public static final String EXTRA_PLACE_NAME = "PLACE_NAME";
    public static final String EXTRA_PLACE_ID = "PLACE_ID";
    public static final String EXTRA_BEACON_ID = "BEACON_ID";
    public static final String BROADCAST_PLACE_ENTERED = "BROADCAST_PLACE_ENTERED";

    private NotificationManager mNotificationManager;
    private static final int NOTIFY_ID = 1;

    public static final String EXTRA_STARTED_FROM_NOTIFICATION = "EXTRA_STARTED_FROM_NOTIFICATION";
    /**
     * Identifier of the foreground notification. It is also passed to the beacon manager's setup
     * together with the same Notification object.
     */
    private static final int NOTIFY_SERVICE_ID = 1000;

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mCheckInManager = new CheckInManager(LocationService.this);

        // mBeaconManager stays null unless beacons were enabled on the first start, hence the null
        // check before resetting it.
        mTrailStartedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Reset beacon manager when a trail is started
                if (mBeaconManager != null) {
                    mBeaconManager.clearExecutions();
                    mBeaconManager.startRangingDefaultRegion();
                }
            }
        };
        // Local broadcasts only reach receivers in this process. Both receivers are unregistered
        // in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTrailStartedReceiver, new IntentFilter(TRAIL_STARTED_EVENT));

        // Listen for places visited
        LocalBroadcastManager.getInstance(this).registerReceiver(mBeaconReceiver, new IntentFilter(BROADCAST_PLACE_ENTERED));
    }

    /**
     * Field initialisers run before onCreate, so this receiver already exists when it is
     * registered there. placeEntered sends BROADCAST_PLACE_ENTERED without a beacon ID, and the
     * null check below ignores those broadcasts rather than matching them again.
     */
    private BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String beaconId = intent.getStringExtra(EXTRA_BEACON_ID);
            if (beaconId != null)
                beaconTriggered(beaconId);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service only supports being started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Stopping LocationService");

        if (mLocationHelper != null) {
            mLocationHelper.disconnect();
        }

        if (mBeaconManager != null) {
            mBeaconManager.stop();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBeaconReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTrailStartedReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The notification's stop action sets this extra to true. A null intent, which the system
        // passes when it restarts a sticky service, is treated as a normal start.
        boolean stoppedFromNotification = (intent != null && intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false));
        if (stoppedFromNotification) {
            mLocationHelper.pause();
            stopSelf();
            // START_NOT_STICKY stops the system from recreating the service after this deliberate
            // stop.
            return START_NOT_STICKY;

        } else {
            Log.d(TAG, "Starting location service");

            if (!mInitialised) {
                Log.d(TAG, "Initialising location service");
                mLocationHelper = new LocationHelper(this, this);
            }

            // Reloading on every start lets a later start command pick up changed place bundles.
            refreshPlaces();
            if (Theme.getInstance().getBoolean("modules.location_alerts.enabled")) {
                mLocationHelper.connect();
            }

            // The same Notification object is used for startForeground and is handed to the beacon
            // manager.
            Notification notification = getNotification();
            startForeground(NOTIFY_SERVICE_ID, notification);

            // Beacon setup happens only on the first start, so turning the beacon flag on later
            // has no effect until the service is created again.
            if (!mInitialised && Theme.getInstance().getBoolean("modules.beacons.enabled")) {
                Log.d(TAG, "Creating beacon manager");
                mBeaconManager = new NBeaconManager(this);
                mBeaconManager.setup(notification, NOTIFY_SERVICE_ID);
                mBeaconPoiHandler = new BeaconPoiHandler(this, mBeaconManager, new BeaconPoiHandler.BeaconPoiListener() {
                    @Override
                    public void beaconTriggered(@NotNull String beaconId) {
                        LocationService.this.beaconTriggered(beaconId);
                    }
                });
            }

            mInitialised = true;
            // START_STICKY asks the system to restart the service after it is killed, which calls
            // back here with a null intent.
            return START_STICKY;
        }
    }

    private Notification getNotification() {

        Intent stopService = new Intent(this, LocationService.class);
        stopService.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        // With request code 0 and FLAG_UPDATE_CURRENT, the existing pending intent is reused and
        // its extras are refreshed.
        PendingIntent pendingStopService = PendingIntent.getService(this, 0, stopService, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pendingStartActivity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        // Notification channels exist only from Android O onward. Older versions ignore the
        // channel ID, so an empty string is passed.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel() : "";

        return new NotificationCompat.Builder(this, channelId)
                .addAction(R.mipmap.ic_launcher, Localiser.INSTANCE.stringForIdentifier("LocationServiceShowApp"), pendingStartActivity)
                .addAction(R.mipmap.ic_launcher, Localiser.INSTANCE.stringForIdentifier("LocationServiceStop"), pendingStopService)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Localiser.INSTANCE.stringForIdentifier("LocationServiceNotification")))
                .setContentText(Localiser.INSTANCE.stringForIdentifier("LocationServiceNotification"))
                .setContentTitle(Theme.getInstance().getString("app_name"))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_location_service)
                .setWhen(System.currentTimeMillis())
                .build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // Creating a channel whose ID already exists does not duplicate it, so calling this on
        // every start is harmless.
        String channelId = "location_service";
        String channelName = "Location Service";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    private void refreshPlaces() {
        Log.d(TAG, "Refreshing places for location service");
        //noinspection unchecked
        mPlaces = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
    }

    @Override
    public void onLocationHelperConnected() {
        //Intentionally blank
    }

    @Override
    public void userDeniedAccessToLocation() {
        //Intentionally blank
    }

    /**
     * Returns the result of placeEntered for the last place within range. For example, if the
     * first nearby place is new but the second was already visited today, the method returns
     * false.
     */
    @Override
    public boolean locationUpdated(Location location) {
        Log.d(TAG, "New location received");

        // Null fixes and fixes that are not better are not stored or broadcast, and the method
        // returns false for them.
        if (location != null && LocationUtil.isBetterLocation(location, mLastKnown)) {
            boolean placeEntered = false;
            if (mPlaces != null) {

                //Try and detect if user is near to a specified location of any known POI
                for (PageBundle place : mPlaces) {

                    //Beacons are handled separately
                    if (place.getBeaconId() != null || place.isPinOnly())
                        continue;

                    // Places with a beacon ID, and pin-only places, were skipped above. For a
                    // trigger radius of 50, a fix 30 m away counts as entered, while one exactly
                    // 50 m away does not, because the comparison is strictly less than.
                    Location placeLocation = new Location(FAKE_LOCATION_PROVIDER);
                    placeLocation.setLatitude(place.getLatitude());
                    placeLocation.setLongitude(place.getLongitude());

                    float distance = location.distanceTo(placeLocation);

                    if (distance < place.getTriggerRadius()) {
                        placeEntered = placeEntered(place);
                    }
                }
            }

            //Store this last known location
            mLastKnown = location;
            // Also published in a static field so other components can read the latest fix.
            BaseApplication.mLastKnownLocation = mLastKnown;

            //Broadcast location so open activities can do something
            Intent intent = new Intent(LOCATION_UPDATE_EVENT);
            intent.putExtra(LOCATION_UPDATE_LATITUDE_EXTRA, location.getLatitude());
            intent.putExtra(LOCATION_UPDATE_LONGITUDE_EXTRA, location.getLongitude());
            LocalBroadcastManager.getInstance(LocationService.this).sendBroadcast(intent);
            return placeEntered;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the place passes the active-trail filter and has not been visited
     * today. The place-entered broadcast is still sent for repeat visits, but the notification is
     * not.
     */
    private boolean placeEntered(PageBundle place) {

        Log.d(TAG, "Found place nearby " + place.getTitle());

        // With the active-trail-only setting on, every place is rejected while no trail is active.
        if (Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only") && !isPlaceRelatedToActiveTrail(place)) {
            Log.d("Place is not related to current active trail or on trail is active");
            return false;
        }

        // The visited-today check must run before trackUserVisitedPlace records this visit.
        // Otherwise every visit would already count as visited and no notification would ever be
        // shown.
        boolean alreadyVisited = mCheckInManager.visitedToday(place);
        mCheckInManager.trackUserVisitedPlace(place);

        if (Theme.getInstance().getBoolean("modules.trails.auto_checkin")) {
            Log.d("Auto checkin enabled");

            TrailCompletionManager trailCompletionManager = new TrailCompletionManager(this);
            trailCompletionManager.handleAutoCheckIn(place);
        }

        // Let listeners know that a place was entered
        LocalBroadcastManager.getInstance(LocationService.this).sendBroadcast(new Intent(BROADCAST_PLACE_ENTERED));

        if (!alreadyVisited) {
            createNotification(place);
        } else {
            Log.d(TAG, "Already visited this place today so ignoring");
            return false;
        }

        return true;
    }

    /**
     * A place relates to the active trail when it shares at least one badge group with it. For
     * example, a place with ["a","b"] matches a trail with ["b"]. The result is false when no
     * trail is active or its bundle cannot be loaded.
     */
    private boolean isPlaceRelatedToActiveTrail(PageBundle place) {

        TrailCompletionManager trailCompletionManager = new TrailCompletionManager(this);

        String activeTrailBundleId = trailCompletionManager.activeTrail();

        if (activeTrailBundleId == null)
            return false;

        TrailBundle activeTrail = LanbeTroBundleManager.getBundle(this, activeTrailBundleId, "Trails", null, TrailBundle.class);

        if (activeTrail == null)
            return false;

        List<String> placeBadgeGroups = Arrays.asList(place.getBadgeGroups());
        List<String> trailBadgeGroups = Arrays.asList(activeTrail.getBadgeGroups());
        for (String badgeGroup : trailBadgeGroups) {
            if (placeBadgeGroups.contains(badgeGroup)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called both by the beacon handler callback and by the local broadcast receiver. Only the
     * first place whose beacon ID equals the given ID is entered, and unknown IDs are ignored.
     */
    public void beaconTriggered(String beaconId) {

        Log.d("Beacon triggered in location service");

        if (mPlaces != null) {

            //Try and find the POI that uses this beacon
            for (PageBundle place : mPlaces) {

                // If not a beacon then ignore
                if (place.getBeaconId() == null)
                    continue;

                String placeBeaconId = place.getBeaconId();
                if (placeBeaconId != null && placeBeaconId.equals(beaconId)) {

                    // Beacon is recognized in range
                    placeEntered(place);
                    break;
                }
            }
        }
    }

    /**
     * Shows the system notification for the place, then broadcasts INTENT_PLACE_FOUND locally with
     * the place's title and bundle ID for any listening screens.
     */
    private void createNotification(PageBundle place) {

        NotificationHelper.INSTANCE.showPlaceVisitedNotification(this, place);

        Intent intent = new Intent(INTENT_PLACE_FOUND);
        intent.putExtra(EXTRA_PLACE_NAME, place.getTitle());
        intent.putExtra(EXTRA_PLACE_ID, place.getBundleId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
