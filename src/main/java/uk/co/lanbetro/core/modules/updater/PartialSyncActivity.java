package uk.co.lanbetro.core.modules.updater;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * The update that ends onboarding when partial sync is enabled; it runs the same updater.
 */
public class PartialSyncActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new MagnusUpdaterFragment();
    }
}
