/*
 * Home screen hosting the map fragment inside a navigation drawer. The drawer menu comes from the
 * theme's menu.items list: each JSON entry becomes a NavigationItem, the menu builder turns the
 * list into menu entries and returns the id to check, and a tap on an action entry is matched back
 * by menu item id to open its URL. The drawer toggle is kept in step with the drawer and action
 * bar through the post-create, configuration and options callbacks. Location updates run while the
 * screen is started.
 */
package uk.co.lanbetro.core.activities.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.navigation.NavigationItem;
import uk.co.lanbetro.core.activities.navigation.NavigationMenuBuilder;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/**
 * Home screen: the map of all places, with a navigation drawer built from app.json menu.items.
 */
public class MainActivity extends BaseActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private final List<NavigationItem> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // The home button becomes the drawer's toggle button; onOptionsItemSelected passes its
        // taps to the toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The map item, if any, is checked at start since the map is the content
        NavigationItem mapItem = null;
        for (JSONObject json : Theme.getInstance().getList("menu.items", JSONObject.class)) {
            NavigationItem item = new NavigationItem(this, json);
            // Only the first item with the map URL is kept for checking; later duplicates are
            // still added to the list.
            if (mapItem == null && "wt://map".equals(item.getUrl())) {
                mapItem = item;
            }
            mItems.add(item);
        }

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        int selectedId = new NavigationMenuBuilder(this, navigationView.getMenu(), mItems).build(mapItem);
        // A returned id of zero leaves every entry unchecked.
        if (selectedId != 0) {
            navigationView.setCheckedItem(selectedId);
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                for (NavigationItem item : mItems) {
                    // Headings are skipped, and every action item whose id matches is handled, not
                    // only the first.
                    if (item.getType() == NavigationItem.Type.ACTION && item.getMenuItemId() == menuItem.getItemId()) {
                        IntentBuilderKt.handleUrl(MainActivity.this, item.getUrl(), null);
                    }
                }
                // Returning true marks the tapped entry as selected.
                return true;
            }
        });

        // After recreation the fragment manager restores the map itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new OnlineMapFragment()).commit();
        }
    }

    @Override
    protected boolean usesLocation() {
        // Opts in to BaseActivity's location updates while started, since the map shows the user's
        // position.
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after state restore makes the indicator match a drawer that was left open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; any other item falls
        // through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
