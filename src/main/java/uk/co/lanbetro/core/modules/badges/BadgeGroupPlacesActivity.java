/*
 * Hosts BadgeGroupPlacesFragment and declares location use for its distances; BADGE_GROUP_ID names
 * the extra that carries the group to show.
 */
package uk.co.lanbetro.core.modules.badges;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class BadgeGroupPlacesActivity extends BaseFragmentActivity {
    public static final String BADGE_GROUP_ID = "BADGE_GROUP_ID";

    @Override
    protected Fragment createFragment() {
        return new BadgeGroupPlacesFragment();
    }

    @Override
    protected boolean usesLocation() {
        return true;
    }
}
