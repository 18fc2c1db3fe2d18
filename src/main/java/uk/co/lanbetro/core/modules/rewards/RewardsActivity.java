/*
 * Supplies a new RewardsFragment as this screen's fragment through the base createFragment hook.
 */
package uk.co.lanbetro.core.modules.rewards;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class RewardsActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new RewardsFragment();
    }
}
