package uk.co.lanbetro.core.badges;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.location.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import uk.co.lanbetro.core.*;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.model.*;
import uk.co.lanbetro.core.modules.badges.*;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BadgesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void groupsInOrderOpenTheirPlacesWithDistanceBadgeAndCheckIns() throws Exception {
        new TestContent(mApp).update();
        File base = StorageManager.INSTANCE.getDir(mApp), badges = new File(base, "BadgeGroups/badges/en");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(badges, "metadata.json").toPath()), "UTF-8"));
        // Group 0 moves to order 2 and a hidden group with order 0 is added, so the list must
        // leave out the hidden group and order the rest.
        json.getJSONArray("groups").getJSONObject(0).put("order", 2);
        json.getJSONArray("groups").put(new JSONObject("{id:'x',name:'Hidden',image:'x.png',places:[],order:0,hidden:true}"));
        Files.write(new File(badges, "metadata.json").toPath(), json.toString().getBytes("UTF-8"));
        // The Coast group gets an image file in its contents folder, so its row loads that file
        // rather than the missing icon.
        Files.copy(new File(TestContent.SAMPLE, "images/pin-coast.png").toPath(), new File(badges, "contents/badge_coast.png").toPath());
        // place-103 loses its badge file.
        new File(base, "PageBundles/place-103/en/contents/badge.png").delete();
        // Cached bundles would hide the edits above.
        LanbeTroBundleManager.clearCache();
        // place-102 is checked in today.
        new CheckInManager(mApp).checkInToday(LanbeTroBundleManager.getBundle(mApp, "place-102", "PageBundles", null, PageBundle.class));

        Activity groups = Robolectric.buildActivity(BadgeGroupsActivity.class,
                IntentBuilderKt.buildIntentFromUrl(mApp, new URI("wt://badges"))).setup().get();
        ListView list = groups.findViewById(R.id.list);
        // Row images load asynchronously, so this polls up to 50 rounds of 20 ms until the second
        // row has one.
        for (int i = 0; i < 50 && image(list.getChildAt(1), R.id.imgRowImage) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2 Woodland Coast", list.getChildCount() + " " + text(list.getChildAt(0), R.id.txtRowTitle) + " "
                + text(list.getChildAt(1), R.id.txtRowTitle));
        assertEquals(R.drawable.missing_icon, shadowOf(image(list.getChildAt(0), R.id.imgRowImage)).getCreatedFromResId());
        // -1 means the drawable was not created from a resource; here it came from the copied
        // image file.
        assertEquals(-1, shadowOf(image(list.getChildAt(1), R.id.imgRowImage)).getCreatedFromResId());
        list.performItemClick(null, 1, 1);

        // With no cached fix, the places list starts with blank distances until a location
        // arrives.
        BaseApplication.mLastKnownLocation = null;
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity places = Robolectric.buildActivity(BadgeGroupPlacesActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        list = places.findViewById(R.id.list);
        assertEquals("", text(list.getChildAt(0), R.id.item_distance));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.6032);
        here.setLongitude(-3.4111);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // For example, Harbour Wall, the checked-in place, shows full alpha 1.0 and the outlined
        // mask while the others show 0.5; missing marks the row whose badge file was deleted.
        assertEquals("Coast|Clifftop Lookout 0.4 miles away 0.5|Harbour Wall 0.6 miles away 1.0 outlined"
                + "|Smugglers' Cove 1.1 miles away 0.5 missing", rows(list, places.getTitle()));
        list.performItemClick(null, 1, 1);
        // Row 1 is Harbour Wall, so the page opened is place-102.
        assertEquals("place-102", shadowOf(places).getNextStartedActivity().getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static android.graphics.drawable.Drawable image(View row, int id) {
        return ((ImageView) row.findViewById(id)).getDrawable();
    }

    // Title, then per row: name, distance, icon alpha, badge outlined or missing
    private static String rows(ListView list, CharSequence title) {
        String s = title.toString();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // getAlpha returns a float, so it prints as 0.5 or 1.0.
            s += "|" + text(row, R.id.item_name) + " " + text(row, R.id.item_distance)
                    + " " + row.findViewById(R.id.icon).getAlpha()
                    + (shadowOf(image(row, R.id.circle_mask)).getCreatedFromResId() == R.drawable.circle_mask_outlined ? " outlined" : "")
                    + (shadowOf(image(row, R.id.icon)).getCreatedFromResId() == R.drawable.missing_icon ? " missing" : "");
        }
        return s;
    }
}
