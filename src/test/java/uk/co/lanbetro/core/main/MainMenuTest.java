/*
 * Installs the sample content, then builds the main activity's navigation drawer from a theme that
 * has an extra action before the first heading. Checks how the drawer's items are grouped under
 * headings and how headings and items are styled. Then clicks each entry in turn, checking the
 * activity it starts and that it becomes the checked item.
 */
package uk.co.lanbetro.core.main;

import android.app.Application;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.TestContent;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** The colour and size a menu title is drawn in. */
    private static String style(CharSequence title) {
        // Only spans covering the first character are read. The title must be a Spanned with both
        // a ForegroundColorSpan and an AbsoluteSizeSpan there, or the cast or array index fails.
        // The result looks like "<colour int> <size>".
        Spanned s = (Spanned) title;
        return s.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor() + " " + s.getSpans(0, 1, AbsoluteSizeSpan.class)[0].getSize();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndTheChosenOneIsChecked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The content is installed through the updater before the drawer is built; stop is called
        // as soon as update returns.
        TestContent content = new TestContent(app);
        content.update();
        content.stop();
        // an action before any heading has no group: it is left out
        Theme.getInstance().configureFromString(AssetReader.readFileAsString(app, "app.json")
                .replaceFirst("\\{ \"type\": \"heading\"", "{ \"type\": \"action\", \"title\": \"Orphan\", \"url\": \"wt://expert\" }, $0"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        Menu menu = drawer.getMenu();
        // Two headings are expected: Explore with 4 entries and More with 3, which together are
        // the 7 rows clicked below. The Orphan action adds no eighth entry.
        assertEquals("Explore 4 More 3", menu.getItem(0).getTitle() + " " + menu.getItem(0).getSubMenu().size()
                + " " + menu.getItem(1).getTitle() + " " + menu.getItem(1).getSubMenu().size());
        Theme t = Theme.getInstance();
        assertEquals(t.getColor("menu.ui_header_text_color") + " " + t.getFontSizeDp(app, "menu.ui_header_text_font"),
                style(menu.getItem(0).getTitle()));
        assertEquals(t.getColor("menu.ui_item_text_color") + " " + t.getFontSizeDp(app, "menu.ui_item_text_font"),
                style(menu.getItem(0).getSubMenu().getItem(0).getTitle()));
        // Before any click, the Map entry is already the checked item.
        assertEquals("Map", drawer.getCheckedItem().getTitle().toString());

        // Each row is "<title> <activity simple name>". Titles may hold spaces, so the split is at
        // the last space: "Ask the expert ExpertIntroActivity" gives the title "Ask the expert".
        String[] rows = {"Trails TrailsActivity", "Badges BadgeGroupsActivity", "Quiz QuizActivity", "Ask the expert ExpertIntroActivity",
                "Settings SettingsActivity", "Update content UpdaterActivity", "Map OnlineMapActivity"};
        for (String r : rows) {
            String title = r.substring(0, r.lastIndexOf(' '));
            ArrayList<View> found = new ArrayList<>();
            // The search finds the entry's text view. The click goes to that view's parent, the
            // menu row itself.
            drawer.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            ((View) found.get(0).getParent()).performClick();
            // The greedy ".*\\." match strips the package, leaving a simple name such as
            // OnlineMapActivity to compare with the row.
            assertEquals(r, title + " " + shadowOf(main).getNextStartedActivity().getComponent().getClassName().replaceAll(".*\\.", ""));
            assertEquals(title, drawer.getCheckedItem().getTitle().toString());
        }
    }
}
