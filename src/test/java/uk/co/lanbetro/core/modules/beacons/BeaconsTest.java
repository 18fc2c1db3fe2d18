/*
 * Installs the sample content with a chosen Bluetooth state and reports fake iBeacon-style adverts
 * to every running LE scan. The first test checks that beacons are still registered after a second
 * content update. It then checks that a sighted beacon broadcasts place-entered only once until a
 * trail start event resets it. The second test checks that the main screen warns once while
 * Bluetooth is off, and that after Bluetooth is turned on a sighting sets the map's current beacon
 * place.
 */
package uk.co.lanbetro.core.modules.beacons;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestContent;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.services.LocationService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private TestContent install(int bluetoothState) throws Exception {
        // The adapter state is set before the content is installed and before any screen reads it.
        shadowOf(adapter).setState(bluetoothState);
        TestContent content = new TestContent(app);
        content.update();
        return content;
    }

    /** An advert of the configured UUID with this major/minor, reported to every running scan. */
    private void sight(int major, int minor) {
        // Copies a fixed advert and writes the major and minor big-endian into the four bytes
        // before the last. For example, major 24317 gives the bytes 0x5E and 0xFD.
        byte[] b = {2, 1, 6, 26, -1, 0x4c, 0, 2, 0x15, 0x6A, 0x1F, 0x2C, -0x62, 0x3B, 0x4D, 0x4E, 0x5F, -0x76, 0x7B,
                0x1C, 0x2D, 0x3E, 0x4F, 0x5A, 0x6B, (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, -59};
        // The result carries a fixed device address and an RSSI of -60.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(b), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beaconsSurviveUpdatesAndTriggerTheirPlaceOnceUntilTrailStart() throws Exception {
        TestContent content = install(BluetoothAdapter.STATE_ON);
        // a second update that rewrites only a page
        File json = new File(content.www, "content.json");
        String text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
        // A second update that rewrites one page's modified value. The file's modification time is
        // also set a minute ahead of now.
        Files.write(json.toPath(), text.replace("\"id\": \"1\", \"modified\": \"2024-05-01", "\"id\": \"1\", \"modified\": \"2024-06-01").getBytes("UTF-8"));
        json.setLastModified(System.currentTimeMillis() + 60000);
        content.update();
        content.stop();
        // All three beacons remain registered after the second update.
        assertEquals(3, new NBeaconManager(app).getRegisteredBeacons().size());

        // Counts the place-entered broadcasts sent through the local broadcast manager.
        AtomicInteger entered = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                entered.incrementAndGet();
            }
        }, new IntentFilter(LocationService.BROADCAST_PLACE_ENTERED));
        // Starting the location service registers the scan callbacks that sight reports to.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        sight(24317, 57);  // not registered
        assertEquals(0, entered.get());
        sight(24317, 1);
        // Two sightings of the same beacon raise only one entry.
        sight(24317, 1);
        assertEquals(1, entered.get());

        // After a trail start event, the same beacon triggers its place again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LocationService.TRAIL_STARTED_EVENT));
        shadowOf(Looper.getMainLooper()).idle();
        sight(24317, 1);
        assertEquals(2, entered.get());
    }

    @Test
    public void mapWarnsOnceWhileBluetoothIsOffThenShowsHerePinAtSightedBeaconPlace() throws Exception {
        // The warned flag is static, so it is reset through reflection; otherwise a warning from
        // an earlier test would suppress this one.
        Field warned = BaseFragment.class.getDeclaredField("mHasShownBluetoothOff");
        warned.setAccessible(true);
        warned.set(null, false);
        install(BluetoothAdapter.STATE_OFF).stop();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        // Exactly one toast after setup plus a pause and resume, so the second resume does not
        // warn again.
        assertEquals(1, ShadowToast.shownToastCount());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.txtMessage);
        assertEquals("Bluetooth is off. Turn it on to be alerted near beacons.", message.getText().toString());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        main.pause().resume();
        // With Bluetooth on and the screen resumed, sighting minor 2 sets the map fragment's
        // current beacon place.
        sight(24317, 2);
        Field here = OnlineMapFragment.class.getDeclaredField("mCurrentBeaconPlaceId");
        here.setAccessible(true);
        assertEquals("place-102", here.get(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)));
    }
}
