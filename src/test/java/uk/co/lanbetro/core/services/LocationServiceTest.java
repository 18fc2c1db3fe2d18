/*
 * Tests the location service on updated test content. A fix near a place posts an alert
 * notification, broadcasts place events and records a visit. A repeat fix the same day does not
 * alert again. The foreground notification's actions open the app or stop the service, some fixes
 * produce nothing, and active-trail-only mode limits alerts and completes trails. @Before grants
 * fine location, records each local broadcast into heard as "action placeId", and starts the
 * service. @After clears the shared last fix. at() feeds fixes straight to locationUpdated.
 */
package uk.co.lanbetro.core.services;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.TestContent;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.model.*;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<String> heard = new ArrayList<>();
    private ServiceController<LocationService> service;
    /**
     * Each fix() call advances this by 1000 ms, so every fix is newer than the one before.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void startOnInstalledContent() throws Exception {
        TestContent content = new TestContent(app);
        content.update();
        content.stop();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The place id extra can be absent: the place-entered broadcast is recorded as
                // "... null".
                heard.add(intent.getAction() + " " + intent.getStringExtra(LocationService.EXTRA_PLACE_ID));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(LocationService.BROADCAST_PLACE_ENTERED));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(LocationService.INTENT_PLACE_FOUND));
        // The service is started with start id 1. The stop action later arrives with start id 2.
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
    }

    @After
    public void forgetLastFix() {
        // mLastKnownLocation is static on BaseApplication, so clearing it stops one test's fix
        // from serving as the previous fix in the next test.
        BaseApplication.mLastKnownLocation = null;
    }

    private Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(time += 1000);
        return l;
    }

    private void at(double lat, double lng, float accuracy) {
        service.get().locationUpdated(fix(lat, lng, accuracy));
        // Drains the main looper so notifications and broadcasts triggered by the fix are posted
        // before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown(int id) {
        return shadowOf(manager).getNotification(id);
    }

    private static Intent tap(Notification n) {
        // The pending intent's saved intent is what tapping the notification would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void fixNearPlaceAlertsOnceADayAndNotificationActionsWork() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This fix goes through the LocationManager shadow instead of at(), so it reaches the
        // service through its location listener.
        shadowOf(locations).simulateLocation(fix(50.7571, -3.5409, 5));
        shadowOf(Looper.getMainLooper()).idle();
        // Place alerts use notification id 3000. The trail-completion alert in the last test uses
        // 3001.
        assertEquals("You are near Water Mill", text(shown(3000)));
        assertEquals("place-203", tap(shown(3000)).getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));
        // The place-entered broadcast carries no place id. PLACE_FOUND follows with the id.
        assertEquals("[BROADCAST_PLACE_ENTERED null, PLACE_FOUND place-203]", heard.toString());
        assertTrue(new CheckInManager(app).visitedToday(LanbeTroBundleManager.getBundle(app, "place-203", "PageBundles", "place", PageBundle.class)));

        // Notifications are cleared, so any notification read at 3000 afterwards must be a new
        // one.
        manager.cancelAll();
        // A second fix beside the first, the same day, posts no alert. heard still grows from 2 to
        // 3 entries.
        at(50.7571, -3.5410, 5);
        assertNull(shown(3000));
        assertEquals(3, heard.size());

        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground channel must not have importance NONE, or the notification would be
        // hidden.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel(foreground.getChannelId()).getImportance());
        Notification.Action[] actions = foreground.actions;
        assertEquals("uk.co.lanbetro.core.activities.base.MainActivity",
                shadowOf(actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // The saved intent of the second action is sent back to the service as a new start
        // command, and the service stops itself.
        service.withIntent(shadowOf(actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // a trail start must not wake the stopped service's beacon scan
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LocationService.TRAIL_STARTED_EVENT));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, a trail-started broadcast must leave no Bluetooth LE scan running.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void fixesFarWorsePinOnlyOrAtBeaconPlaceDoNothing() {
        // A fix far from every place.
        at(50.0, -3.0, 5);
        at(50.7571, -3.5409, 400);  // worse than the last fix
        at(50.6071, -3.3925, 5);    // pin-only marker
        at(50.6032, -3.4011, 5);    // beacon place
        assertTrue(heard.isEmpty());
    }

    @Test
    public void activeTrailOnlyAlertsItsPlacesAndAutoCheckInCompletesTrail() throws Exception {
        JSONObject json = new JSONObject(AssetReader.readFileAsString(app, "app.json"));
        // active_trail_only is set in a parsed copy of app.json, and the theme is reloaded from
        // it.
        json.getJSONObject("modules").getJSONObject("location_alerts").put("active_trail_only", true);
        Theme.getInstance().configureFromString(json.toString());
        TrailCompletionManager trails = new TrailCompletionManager(app);
        // The trail is started and its first two places are checked in, so Water Mill is the one
        // left.
        trails.startTrail("trail-woodland");
        trails.storeTrailCheckin("place-201", "trail-woodland");
        trails.storeTrailCheckin("place-202", "trail-woodland");

        at(50.609, -3.388, 5);  // Smugglers' Cove, not on the active trail
        assertTrue(heard.isEmpty());

        at(50.7571, -3.5409, 5);  // Water Mill, the trail's last place
        // On an active trail the place alert opens the trail route, and a separate notification,
        // 3001, reports completion.
        assertEquals("trail-woodland", tap(shown(3000)).getStringExtra("ROUTE_BUNDLE_ID_EXTRA"));
        assertEquals("Well done, you have completed the trail!", text(shown(3001)));
        assertTrue(tap(shown(3001)).getBooleanExtra("SHOW_TRAIL_COMPLETED_EXTRA", false));
        // The automatic check-in at the last place marks the trail completed.
        assertTrue(trails.isTrailCompleted("trail-woodland"));
    }
}
