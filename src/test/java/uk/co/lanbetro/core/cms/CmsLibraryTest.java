package uk.co.lanbetro.core.cms;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.storage.StorageManager;

import static org.junit.Assert.*;

/** J18: the cms library calls with no screen of their own. */
@RunWith(RobolectricTestRunner.class)
public class CmsLibraryTest {

    private static BundleBodyItem item(String json) throws JSONException {
        return BundleBodyItem.Companion.fromJson(new JSONObject(json));
    }

    @Test
    public void bodyItemsFromJsonByType() throws JSONException {
        BundleBodyItem image = item("{type:'image', data:'http://h/a b.png', caption:'x', properties:{title:' {$BaseOK$} '}}");
        assertEquals(BodyItemType.IMAGE, image.getType());
        assertEquals(DownloadableAsset.ContentType.Image, image.getAsset().getContentType());
        assertEquals("http://h/a%20b.png", image.getAsset().getUrl());
        assertEquals("http_____h_a b.png", image.getAsset().getRelativePath());
        assertEquals("OK", image.getCaption());

        BundleBodyItem audio = item("{type:'audio', data:'http://h/s.mp3', caption:''}");
        assertEquals(BodyItemType.AUDIO, audio.getType());
        assertNull(audio.getCaption());

        BundleBodyItem html = item("{type:'html', data:'<p>{$BaseOK$}</p>'}");
        assertEquals("<p>{$BaseOK$}</p>", html.getData());

        assertEquals("abc123", item("{type:'youtube', data:'https://www.youtube.com/watch?v=abc123'}").getData());

        BundleBodyItem collapse = item("{type:'collapse', data:'<p>More</p>', revealHeader:'Show', hideHeader:'{$BaseOK$}'}");
        assertEquals("Show", collapse.getInfo().get("revealHeader"));
        assertEquals("OK", collapse.getInfo().get("hideHeader"));

        BundleBodyItem unknown = item("{type:'Image', data:'http://h/a.png'}");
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
        PreferencesBundleRegistry registry = new PreferencesBundleRegistry(app);
        registry.load();
        assertTrue(registry.isFirstUpdateRequired());
        registry.registerBundle("place-1", "d1");
        registry.updateLastModifiedDate(new Date(5000));
        registry.save();

        PreferencesBundleRegistry loaded = new PreferencesBundleRegistry(app);
        loaded.load();
        assertFalse(loaded.isFirstUpdateRequired());
        assertFalse(loaded.isUpdateRequired(new Date(5000)));
        assertTrue(loaded.isUpdateRequired(new Date(6000)));
        assertFalse(loaded.isBundleNew("place-1"));
        assertFalse(loaded.hasBundleChanged("place-1", "d1"));
        assertTrue(loaded.hasBundleChanged("place-1", "d2"));
        try {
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
        assertFalse(new File(StorageManager.INSTANCE.getDir(app), "PageBundles/page-9").exists());
    }
}
