package uk.co.lanbetro.core.places;

import android.app.*;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.lanbetro.core.*;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private Activity open(String url) throws Exception {
        return Robolectric.buildActivity(PlaceActivity.class, IntentBuilderKt.buildIntentFromUrl(mApp, new URI(url))).setup().get();
    }

    @Test
    public void placesAndPagesShowTheirIndexWithItsFiles() throws Exception {
        new TestContent(mApp).update();
        // The array holds triples: the URL path, the expected title, and a quoted fragment that
        // the index HTML must contain.
        String[] screens = {"place/place-102", "Harbour Wall", "'audio/audio_r1022.mp3'", "place/place-103", "Smugglers' Cove",
                "'documents/document_r1032.pdf'", "page/page-2", "Gallery", "'images/gallery-bluebells.png'",
                "page/pagefaqs_", "FAQs", "Can I bring my dog?"};
        for (int i = 0; i < screens.length; i += 3) {
            Activity place = open("wt://" + screens[i]);
            assertEquals(screens[i + 1], place.getTitle().toString());
            // The WebView's last loaded URL is a file URI, so converting it gives the index file
            // on disk.
            File index = new File(new URI(shadowOf((WebView) place.findViewById(R.id.webPlace)).getLastLoadedUrl()));
            String html = new String(Files.readAllBytes(index.toPath()), "UTF-8");
            assertTrue(html.contains(screens[i + 2]));
            // Only single-quoted attribute values are matched. Each is resolved against the
            // index's directory, so 'audio/audio_r1022.mp3' must exist beside the index, and the
            // link itself is the failure message.
            for (Matcher link = Pattern.compile("(src|href)='([^']*)'").matcher(html); link.find(); ) {
                assertTrue(link.group(2), new File(index.getParentFile(), link.group(2)).isFile());
            }
        }
        // An unknown place id makes the screen finish straight away instead of showing.
        assertTrue(open("wt://place/place-999").isFinishing());
    }

    @Test
    public void additionalContentLaunchesItsItems() throws Exception {
        TestContent content = new TestContent(mApp);
        content.update();
        Button button = open("wt://place/place-101").findViewById(R.id.btnAdditionalContent);
        // The button text is the call-to-action title and subtitle joined by a newline.
        assertEquals("See the lighthouse\nOpens in your browser", button.getText().toString());
        button.performClick();
        Intent web = shadowOf(mApp).getNextStartedActivity();
        // Action and URL are compared as one string, so a failure shows both. The URL is the
        // content base plus the resource path.
        assertEquals(Intent.ACTION_VIEW + " " + content.base + "/images/coast-lighthouse.png", web.getAction() + " " + web.getDataString());

        // A template with slots for the item type and resource. The single quotes and bare keys
        // are accepted by the lenient org.json parser.
        String item = "{type:'%s',icon:'i',title:'T',subtitle:'S',resource:'%s',resource_title:'R',cta_title:'C',cta_subtitle:'D'}";
        ((JSONObject) Theme.getInstance().getData("modules.additional_content.bundles", false)).put("place-102", new JSONObject(
                "{on_location:false,title:'Pick',items:[" + String.format(item, "url", "x") + "," + String.format(item, "video", "video/v.mp4") + "]}"));
        // With two items the button opens a list dialog, and row 1 is the video item.
        open("wt://place/place-102").findViewById(R.id.btnAdditionalContent).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent video = shadowOf(mApp).getNextStartedActivity();
        assertEquals(".modules.additionalcontent.VideoPlayerActivity file:///android_asset/video/v.mp4",
                video.getComponent().getShortClassName() + " " + video.getStringExtra("URL"));
    }
}
