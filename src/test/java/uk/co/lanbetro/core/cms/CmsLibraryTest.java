/*
 * Covers cms library pieces used without a screen: parsing body items from JSON, the bundle
 * registry kept in preferences, the page writer and the content downloader. Body items go through
 * BundleBodyItem's JSON factory, which translates {$...$} keys in some fields and leaves them
 * alone in others. The registry test saves from one instance and loads into another. The
 * downloader test runs two batches against a TestContent server, waiting on the main looper for
 * each listener call.
 */
package uk.co.lanbetro.core.cms;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.lanbetro.core.TestContent;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.storage.StorageManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cms library calls with no screen of their own. */
@RunWith(RobolectricTestRunner.class)
public class CmsLibraryTest {

    private static BundleBodyItem item(String json) throws JSONException {
        // The JSON text uses single quotes and bare keys, which org.json's JSONObject accepts.
        return BundleBodyItem.Companion.fromJson(new JSONObject(json));
    }

    @Test
    public void bodyItemsFromJsonByType() throws JSONException {
        // The title property, localised and trimmed, becomes the caption in place of caption; the
        // URL gets its space percent-encoded, while the relative path keeps it.
        BundleBodyItem image = item("{type:'image', data:'http://h/a b.png', caption:'x', properties:{title:' {$BaseOK$} '}}");
        assertEquals(BodyItemType.IMAGE, image.getType());
        assertEquals(DownloadableAsset.ContentType.Image, image.getAsset().getContentType());
        assertEquals("http://h/a%20b.png", image.getAsset().getUrl());
        assertEquals("http_____h_a b.png", image.getAsset().getRelativePath());
        assertEquals("OK", image.getCaption());

        BundleBodyItem audio = item("{type:'audio', data:'http://h/s.mp3', caption:''}");
        assertEquals(BodyItemType.AUDIO, audio.getType());
        // An empty caption comes back as null.
        assertNull(audio.getCaption());

        BundleBodyItem html = item("{type:'html', data:'<p>{$BaseOK$}</p>'}");
        // HTML data keeps its {$...$} key untranslated.
        assertEquals("<p>{$BaseOK$}</p>", html.getData());

        // A YouTube item keeps only the v parameter of the watch URL as its data.
        assertEquals("abc123", item("{type:'youtube', data:'https://www.youtube.com/watch?v=abc123'}").getData());

        BundleBodyItem collapse = item("{type:'collapse', data:'<p>More</p>', revealHeader:'Show', hideHeader:'{$BaseOK$}'}");
        // Collapse headers go into the info map, and only the one holding a key changes.
        assertEquals("Show", collapse.getInfo().get("revealHeader"));
        assertEquals("OK", collapse.getInfo().get("hideHeader"));

        BundleBodyItem unknown = item("{type:'Image', data:'http://h/a.png'}");
        // Type names are matched case-sensitively, so Image is unsupported and gets no asset.
        assertEquals(BodyItemType.UNSUPPORTED, unknown.getType());
        assertNull(unknown.getAsset());

        try {
            item("{type:'html'}");
            fail("no data");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void registryRoundTripsThroughPreferencesPerLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        // A registry loaded from empty preferences needs its first update.
        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(app);
        registry.load();
        assertTrue(registry.isFirstUpdateRequired());
        registry.registerBundle("place-1", "d1");
        registry.updateLastModifiedDate(new Date(5000));
        registry.save();

        PreferencesBundleRegistry loaded = new PreferencesBundleRegistry(app);
        loaded.load();
        assertFalse(loaded.isFirstUpdateRequired());
        // After the round trip, an update is needed only for a server date later than the saved
        // 5000 ms.
        assertFalse(loaded.isUpdateRequired(new Date(5000)));
        assertTrue(loaded.isUpdateRequired(new Date(6000)));
        assertFalse(loaded.isBundleNew("place-1"));
        assertFalse(loaded.hasBundleChanged("place-1", "d1"));
        // The digest d1 is remembered: the same digest counts as unchanged and d2 as changed.
        assertTrue(loaded.hasBundleChanged("place-1", "d2"));
        try {
            // Bundles are recorded per language, so under cy place-1 is new; the finally block
            // restores en for later tests.
            Localiser.INSTANCE.setCurrentLanguage("cy");
            assertTrue(loaded.isBundleNew("place-1"));
        } finally {
            Localiser.INSTANCE.setCurrentLanguage("en");
        }
    }

    @Test
    public void pageWriterRunsOnMockFileManagerWithoutTouchingStorage() throws JSONException {
        Application app = RuntimeEnvironment.getApplication();
        PageBundle page = new PageBundle(app, "page-9", 0, 0, false);
        page.setTitle("Nine");
        new PageBundleWriter(new MockFileManager()).writeBundle(page,
                Collections.singletonList(item("{type:'html', data:'9'}")), Collections.<DownloadableAsset>emptyList());
        // The writer went through the mock file manager, so no PageBundles/page-9 folder appears
        // in storage.
        assertFalse(new File(StorageManager.INSTANCE.getDir(app), "PageBundles/page-9").exists());
    }

    @Test
    public void downloaderReportsEachBatchOnItsOwnAndAFailedSaveAsFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestContent content = new TestContent(app);
        File base = Files.createTempDirectory("assets").toFile();
        // Downloaded files land under a fresh temporary folder given to the file manager.
        ContentDownloader downloader = new ContentDownloader(app, new BundleFileManager(app, base.getPath()));
        final List<Boolean> finished = new ArrayList<>();
        downloader.setListener(new ContentDownloader.ContentDownloaderListener() {
            public void progress(String message) { }
            public void downloadsFinished(boolean success) {
                finished.add(success);
            }
        });
        DownloadableAsset asset = new DownloadableAsset("pin.png", content.base + "/images/pin-coast.png", DownloadableAsset.ContentType.Image);
        // no such folder, so the file cannot be written
        asset.setPath("missing/pin.png");
        // The failed save is reported as a failed batch, and the asset appears in the failed list.
        downloader.downloadContent(Collections.singletonList(asset));
        await(finished, 1);
        assertEquals(1, downloader.getFailedAssetsList().size());

        // The second batch is reported on its own, as true, and the file is written.
        asset.setPath("pin.png");
        downloader.downloadContent(Collections.singletonList(asset));
        await(finished, 2);
        content.stop();
        assertEquals("[false, true]", finished.toString());
        assertTrue(new File(base, "pin.png").isFile());
    }

    private static void await(List<Boolean> finished, int size) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms until the listener has been called size times.
        for (int i = 0; i < 500 && finished.size() < size; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
