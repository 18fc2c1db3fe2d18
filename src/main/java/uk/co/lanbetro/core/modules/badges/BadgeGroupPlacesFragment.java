/*
 * Reads the group id from its arguments, which BaseFragmentActivity fills from the intent that
 * BadgeGroupsFragment builds, and finds that group among getBadgeGroups(). The group's places feed
 * a PlacesListAdapter, which measures from the last known location. A tap opens PlaceActivity for
 * that place, and the list is redrawn on resume and on every location update.
 */
package uk.co.lanbetro.core.modules.badges;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.adapters.PlacesListAdapter;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.theme.Theme;

/**
 * The places of one badge group, with distance and check-in state. A place opens its page.
 */
public class BadgeGroupPlacesFragment extends BaseFragment {

    private PlacesListAdapter mAdapter;

    @Override
    public int getContentLayout() {
        return R.layout.fragment_list;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstance) {
        // Null when the extra is absent.
        String groupId = getArgumentString(BadgeGroupPlacesActivity.BADGE_GROUP_ID, null);
        BadgeGroup group = null;
        // The loop does not stop at a match, so when two groups share an id the last one wins.
        for (BadgeGroup badgeGroup : getBadgeGroups()) {
            if (badgeGroup.getId().equals(groupId)) {
                group = badgeGroup;
            }
        }
        getActivity().setTitle(group.getLabel());

        final List<PageBundle> places = group.getPlaces();
        mAdapter = new PlacesListAdapter(getContext(), places);
        // Distances start from the last location known when the screen is built.
        mAdapter.setReferenceLocation(getLastLocation());

        ListView list = (ListView) v.findViewById(R.id.list);
        // Rows draw their own divider
        list.setDivider(null);
        // The background colour comes from the theme key.
        Theme.getInstance().applyColorToView("general.ui_screen_background_color", list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), PlaceActivity.class);
                // Position indexes the same list the adapter shows.
                intent.putExtra(PlaceActivity.EXTRA_PAGE_ID, places.get(position).getBundleId());
                startActivity(intent);
            }
        });
    }

    // Check-ins may have changed on a place page
    @Override
    public void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void locationUpdated() {
        // New reference point first, then a redraw so the distances follow the user.
        mAdapter.setReferenceLocation(getLastLocation());
        mAdapter.notifyDataSetChanged();
    }
}
