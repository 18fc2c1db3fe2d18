/*
 * Shows PlaceFragment; EXTRA_PAGE_ID is the key under which that fragment looks up the page bundle
 * id to show.
 */
package uk.co.lanbetro.core.modules.places;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class PlaceActivity extends BaseFragmentActivity {
    public static final String EXTRA_PAGE_ID = "uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID";

    @Override
    protected Fragment createFragment() {
        return new PlaceFragment();
    }
}
