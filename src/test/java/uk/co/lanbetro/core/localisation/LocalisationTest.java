/*
 * Loads app.json into the Theme with the intro text replaced by two placeholders, opens the expert
 * intro screen, and reads back the text of its button and instructions.
 */
package uk.co.lanbetro.core.localisation;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.asktheexpert.ExpertIntroActivity;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocalisationTest {

    @Test
    public void taggedViewsAndThemePlaceholdersShowTranslations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The theme is configured before the activity is built, because the screen's text depends
        // on it. The replacement joins a placeholder that has a translation with one that has
        // none.
        Theme.getInstance().configureFromString(AssetReader.readFileAsString(app, "app.json")
                .replace("\"{$ExpertIntro$}\"", "\"{$BaseCancel$}, {$NotTranslated$}\""));
        Activity intro = Robolectric.buildActivity(ExpertIntroActivity.class).setup().get();
        assertEquals("Ask a question", ((TextView) intro.findViewById(R.id.button)).getText().toString());
        // A placeholder with no translation falls back to its bare name. So {$BaseCancel$} becomes
        // Cancel, while {$NotTranslated$} shows as NotTranslated.
        assertEquals("Cancel, NotTranslated", ((TextView) intro.findViewById(R.id.instructions)).getText().toString());
    }
}
