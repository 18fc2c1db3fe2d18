package uk.co.lanbetro.core.modules.updater;

import android.support.v4.app.Fragment;

import uk.co.lanbetro.core.modules.BaseFragmentActivity;

/**
 * Hosts the content updater. Intent extras reach the fragment as its arguments (e.g.
 * "SKIP_UPDATE_CHECK").
 */
public class UpdaterActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new MagnusUpdaterFragment();
    }
}
