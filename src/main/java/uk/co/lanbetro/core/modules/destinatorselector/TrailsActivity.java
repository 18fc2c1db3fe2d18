/*
 * Opens TrailCardsFragment with the intent's extras as its arguments. When the caller gave no
 * ARG_TRAIL_IDS, it fills that key with the id of every bundle in the Trails container.
 */
package uk.co.lanbetro.core.modules.destinatorselector;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.modules.BaseFragmentActivity;

public class TrailsActivity extends BaseFragmentActivity {

    /**
     * Without ARG_TRAIL_IDS every trail is listed (in trail order).
     */
    @Override
    protected Fragment createFragment() {
        // Starts from an empty Bundle when the intent has no extras, so the ids can still be
        // added.
        Bundle arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (!arguments.containsKey(TrailCardsFragment.ARG_TRAIL_IDS)) {
            ArrayList<String> ids = new ArrayList<>();
            for (TrailBundle trail : LanbeTroBundleManager.getBundles(this, "Trails", null, TrailBundle.class)) {
                ids.add(trail.getBundleId());
            }
            arguments.putStringArrayList(TrailCardsFragment.ARG_TRAIL_IDS, ids);
        }
        Fragment fragment = new TrailCardsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
