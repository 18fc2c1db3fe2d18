/*
 * Drives UpdaterActivity under Robolectric against content served by TestContent, then checks what
 * ends up in StorageManager's directory, the registered beacons or the dialog text. Each test
 * builds an updater screen and hands it to run(), which pumps the main looper until the screen
 * starts another activity or shows a dialog. editContent rewrites the served content.json between
 * runs so that a second update sees changed, removed or broken content. stamp pins file times to
 * 1000 before such a run so that a later check can tell which files the update rewrote. setUp
 * makes a fresh TestContent for each test, and tearDown stops it.
 */
package uk.co.lanbetro.core.updater;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestContent;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.cms.ContentDownloader;
import uk.co.lanbetro.core.cms.DownloadableAsset;
import uk.co.lanbetro.core.cms.MockFileManager;
import uk.co.lanbetro.core.modules.beacons.NBeacon;
import uk.co.lanbetro.core.modules.beacons.NBeaconManager;
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.storage.StorageManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Content update from TestContent's copy of the content-server stand-in's files. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    /**
     * Class name of the screen that a finished update starts; tests compare started intents
     * against it.
     */
    private static final String MAIN = MainActivity.class.getName();
    private Application mApp;
    private TestContent mContent;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Built per test, so edits that one test makes to content.json do not carry over into the
        // next test.
        mContent = new TestContent(mApp);
    }

    @After
    public void tearDown() {
        mContent.stop();
    }

    @Test
    public void freshInstallFromOnboardingWritesEveryBundleAndOpensTheMainScreen() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        Intent next = null;
        // Clicks the primary button at most five times, stopping as soon as onboarding starts
        // another activity. If it never does, next stays null and the next line fails with a
        // NullPointerException rather than an assertion message.
        for (int i = 0; i < 5 && next == null; i++) {
            onboarding.findViewById(R.id.btnPrimary).performClick();
            next = shadowOf(onboarding).getNextStartedActivity();
        }
        assertEquals(UpdaterActivity.class.getName(), next.getComponent().getClassName());

        Activity updater = Robolectric.buildActivity(UpdaterActivity.class, next).setup().get();
        assertEquals("Installing the latest content...", text(updater.findViewById(R.id.messageLabel)));
        final List<String> progress = new ArrayList<>();
        TextView progressLabel = updater.findViewById(R.id.progressLabel);
        // Records every text the progress label shows, so the intermediate "3 media files
        // remaining" message can still be checked after the label has moved on to "Update
        // finished".
        progressLabel.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        assertEquals(MAIN, run(updater).getComponent().getClassName());
        assertTrue(progress.toString(), progress.contains("3 media files remaining"));
        assertEquals("Update finished", text(progressLabel));

        // Eleven bundle ids, split on spaces; each must have en/metadata.json and
        // en/contents/index.html.
        for (String id : ("place-101 place-102 place-103 place-201 place-202 place-203 placemarker-0"
                + " page-1 page-2 pagefaqs_ pagemedia__").split(" ")) {
            String dir = "PageBundles/" + id + "/en/";
            assertTrue(id, file(dir + "metadata.json").isFile());
            assertTrue(id, file(dir + "contents/index.html").isFile());
        }
        // c is spliced between bundle and file, so "PageBundles/place-101" + c +
        // "images/gallery_1.png" becomes PageBundles/place-101/en/contents/images/gallery_1.png.
        String c = "/en/contents/";
        for (String path : ("Trails/trail-woodland/en/metadata.json BadgeGroups/badges/en/metadata.json"
                + " PageBundles/place-101" + c + "images/gallery_1.png PageBundles/place-102" + c + "images/gallery_0_fade.png"
                + " PageBundles/place-102" + c + "audio/audio_r1022.mp3 PageBundles/place-103" + c + "documents/document_r1032.pdf"
                + " PageBundles/page-2" + c + "images/gallery-harbour.png PageBundles/pagemedia__" + c + "images/pin_coast.png"
                + " Trails/trail-coast" + c + "images/banner.png Trails/trail-coast" + c + "icon@2x.png Trails/trail-coast" + c + "trail.kml").split(" ")) {
            assertTrue(path, file(path).isFile());
        }
        BufferedImage badge = ImageIO.read(file("PageBundles/place-101/en/contents/badge.png"));
        // The badge written for a place must be square.
        assertEquals(badge.getHeight(), badge.getWidth());
        assertEquals("[24317 01, 24317 02, 24317 13]", beacons());
    }

    @Test
    public void secondUpdateWithNothingChangedSaysSoThenOpensTheMainScreen() throws Exception {
        // The first run installs everything, so the second run finds nothing new and ends in a
        // dialog (null) instead of starting a screen.
        run(updater());
        Activity updater = updater();
        assertNull(run(updater));
        assertEquals("No updates are available. You have the latest content.", closeDialog());
        // The main screen is started only once the dialog's button is tapped in closeDialog.
        assertEquals(MAIN, shadowOf(updater).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedPlaceAndPageAreRewrittenRemovedPageDeletedRestUntouched() throws Exception {
        run(updater());
        // Every installed file is set to time 1000 first, so any file still at 1000 afterwards was
        // left alone by the second update.
        stamp(file(""), false);
        // The pairs bump the modified value of place 101 and page 1, change page 1's text, and
        // move page 2 out of the list into a "removed" array.
        editContent("\"id\": \"101\", \"modified\": \"2024-05", "\"id\": \"101\", \"modified\": \"2024-06",
                "\"id\": \"1\", \"modified\": \"2024-05", "\"id\": \"1\", \"modified\": \"2024-06",
                "one by the sea", "one by the ocean",
                // Page 2 moves under a key the updater ignores.
                "},\n    {\n      \"id\": \"2\"", "}\n  ],\n  \"removed\": [\n    {\n      \"id\": \"2\"");
        run(updater());

        // A time other than 1000 means the file was rewritten; badge.png is checked too, so a
        // changed place also gets its badge rebuilt.
        assertNotEquals(1000L, file("PageBundles/place-101/en/metadata.json").lastModified());
        assertNotEquals(1000L, file("PageBundles/place-101/en/contents/badge.png").lastModified());
        assertTrue(read("PageBundles/page-1/en/contents/index.html").contains("one by the ocean"));
        assertFalse(file("PageBundles/page-2").exists());
        // Unchanged bundles and the trail must still carry the stamped time, so the update has not
        // rewritten them.
        stamp(file("PageBundles/place-102/en/contents/images"), true);
        for (String dir : "Trails/trail-woodland PageBundles/place-201 PageBundles/place-202 PageBundles/place-203".split(" ")) {
            stamp(file(dir), true);
        }
        assertEquals("[24317 01, 24317 02, 24317 13]", beacons());
    }

    @Test
    public void serverNotRunningShowsTheReasonAndClosesTheScreen() throws Exception {
        // Stopped before the updater runs, so the connection is refused and the dialog text names
        // java.net.ConnectException.
        mContent.stop();
        Activity updater = updater();
        assertNull(run(updater));
        String message = closeDialog();
        assertTrue(message, message.startsWith("Something went wrong when updating the content: java.net.ConnectException"));
        // After the error dialog the screen finishes without opening the main screen.
        assertTrue(updater.isFinishing());
        assertNull(shadowOf(updater).getNextStartedActivity());
    }

    @Test
    public void missingAssetIsListedAsFailedWhileTheRestIsSaved() throws Exception {
        // Points one image at a name that is not served, and inserts a quote block whose text must
        // not reach page-1's index.html.
        editContent("images/woodland-mill.png", "images/woodland-gone.png",
                "{ \"type\": \"content\", \"text\": \"<p>Two", "{ \"type\": \"quote\", \"text\": \"Dropped\" }, { \"type\": \"content\", \"text\": \"<p>Two");
        // A missing asset does not stop the update; the main screen still opens.
        assertEquals(MAIN, run(updater()).getComponent().getClassName());

        assertFalse(file("PageBundles/place-203/en/contents/images/gallery_0.png").exists());
        assertTrue(file("PageBundles/place-202/en/contents/images/gallery_0.png").isFile());
        assertFalse(read("PageBundles/page-1/en/contents/index.html").contains("Dropped"));
        // A new ContentDownloader reads back the failed list that the run left behind.
        List<DownloadableAsset> failed = new ContentDownloader(mApp, new MockFileManager()).getFailedAssetsList();
        // The gallery photo and the badge cropped from it.
        assertEquals(2, failed.size());
        for (DownloadableAsset asset : failed) {
            assertEquals(mContent.base + "/images/woodland-gone.png", asset.getUrl());
        }
    }

    @Test
    public void markersOfEachSectionGetTheirOwnPages() throws Exception {
        // Adds one marker to the woodland section. The existing marker ("Lighthouse Viewpoint")
        // keeps placemarker-0, and the new one gets placemarker-1, so numbering runs on across
        // sections.
        editContent("\"id\": \"woodland\",", "\"id\": \"woodland\", \"markers\": [{ \"title\": \"Mill Pond\", \"summary\": \"\","
                + " \"lat\": 50.75, \"lng\": -3.54, \"iconType\": \"pin_generic\" }],");
        run(updater());
        assertTrue(read("PageBundles/placemarker-0/en/metadata.json").contains("Lighthouse Viewpoint"));
        assertTrue(read("PageBundles/placemarker-1/en/metadata.json").contains("Mill Pond"));
    }

    private Activity updater() {
        // An empty intent, unlike the onboarding path, which passes on the intent that onboarding
        // started.
        return Robolectric.buildActivity(UpdaterActivity.class, new Intent()).setup().get();
    }

    /** Runs the updater until it starts a screen (returned) or shows a dialog (null). */
    private static Intent run(Activity updater) throws InterruptedException {
        // At most 1500 rounds of 20 ms sleep, about 30 seconds. Each idle runs posted main-thread
        // work, and each sleep gives background downloads time to progress.
        for (int i = 0; i < 1500; i++) {
            shadowOf(getMainLooper()).idle();
            Intent next = shadowOf(updater).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // isShowing matters because getLatestDialog can still return a dialog that has already
            // been dismissed.
            if (next != null || (dialog != null && dialog.isShowing())) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("The updater did not finish");
    }

    /** Taps the dialog's button; returns its message. */
    private static String closeDialog() {
        // Assumes the latest dialog is an AlertDialog with a neutral button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = text(dialog.findViewById(android.R.id.message));
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the click's effects (finishing or starting the main screen) run before the
        // caller checks them.
        shadowOf(getMainLooper()).idle();
        return message;
    }

    private void editContent(String... replacements) throws Exception {
        File json = new File(mContent.www, "content.json");
        String text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
        for (int i = 0; i < replacements.length; i += 2) {
            // Each search text must exist, so a content.json change that removes it fails here
            // instead of silently leaving the file unedited; replace changes every occurrence.
            assertTrue(replacements[i], text.contains(replacements[i]));
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(json.toPath(), text.getBytes("UTF-8"));
        json.setLastModified(System.currentTimeMillis() + 60000);
    }

    private File file(String path) {
        // Paths are relative to the storage directory; file("") gives the directory itself, which
        // stamp walks.
        return new File(StorageManager.INSTANCE.getDir(mApp), path);
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private String beacons() {
        // A TreeSet sorts and drops duplicates, so the compared string does not depend on
        // registration order.
        Set<String> ids = new TreeSet<>();
        for (NBeacon beacon : new NBeaconManager(mApp).getRegisteredBeacons()) {
            ids.add(beacon.getBeaconId());
        }
        return ids.toString();
    }

    /** Sets every file's time to 1000, or (check) asserts that it still is. */
    private static void stamp(File f, boolean check) {
        // Only non-directory files are stamped or checked; directories are only walked.
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                stamp(child, check);
            }
        } else if (check) {
            assertEquals(f.getPath(), 1000L, f.lastModified());
        } else {
            f.setLastModified(1000L);
        }
    }
}
