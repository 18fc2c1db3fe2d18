/*
 * Shows BadgeGroupsFragment, the list of badge groups, through BaseFragmentActivity.
 */
package uk.co.lanbetro.core.modules.badges;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class BadgeGroupsActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new BadgeGroupsFragment();
    }
}
