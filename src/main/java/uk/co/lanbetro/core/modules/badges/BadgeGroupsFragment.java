/*
 * Builds the list once in setupContentLayout: groups not hidden from this screen, sorted by their
 * order value. An inline ArrayAdapter draws each row from the same list with the group label, a
 * themed text colour and the badge image from storage. A tap opens BadgeGroupPlacesActivity with
 * the group id, which BadgeGroupPlacesFragment uses to find the group again. The list is not
 * rebuilt after setup, so changes to the groups show only when the screen is created again.
 */
package uk.co.lanbetro.core.modules.badges;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.theme.Theme;

/**
 * The badge groups in order, without those hidden from this screen. A group opens its places.
 */
public class BadgeGroupsFragment extends BaseFragment {

    /**
     * One loader shared by every row.
     */
    private final SDImageLoader mImageLoader = new SDImageLoader();

    @Override
    public int getContentLayout() {
        return R.layout.fragment_list;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstance) {
        getActivity().setTitle(Theme.getInstance().getString("modules.badges.title"));

        final List<BadgeGroup> groups = new ArrayList<>();
        for (BadgeGroup group : getBadgeGroups()) {
            if (!group.isHideOnBadgeGroupsScreen()) {
                groups.add(group);
            }
        }
        // Ascending by order; for example orders 3, 1, 2 show as 1, 2, 3, and Collections.sort is
        // stable, so equal orders keep getBadgeGroups' order.
        Collections.sort(groups, (first, second) -> Integer.compare(first.getOrder(), second.getOrder()));

        ListView list = (ListView) v.findViewById(R.id.list);
        Theme.getInstance().applyColorToView("general.ui_screen_background_color", list);
        list.setAdapter(new ArrayAdapter<BadgeGroup>(getContext(), R.layout.image_list_item, groups) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one, otherwise inflates a new one.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.image_list_item, parent, false);
                BadgeGroup group = groups.get(position);
                TextView title = (TextView) row.findViewById(R.id.txtRowTitle);
                title.setText(group.getLabel());
                Theme.getInstance().applyColorToTextView("general.ui_screen_body_text_color", title);
                // Set on every bind, as a recycled row goes through the same hiding.
                row.findViewById(R.id.txtRowSubtitle).setVisibility(View.GONE);
                ImageView image = (ImageView) row.findViewById(R.id.imgRowImage);
                // Checks for the image file on storage first; a group without one shows
                // missing_icon.
                if (new File(group.getBadgeImagePath()).exists()) {
                    mImageLoader.load(group.getBadgeImagePath(), image);
                } else {
                    image.setImageResource(R.drawable.missing_icon);
                }
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), BadgeGroupPlacesActivity.class);
                // The id lets BadgeGroupPlacesFragment find this group again among
                // getBadgeGroups().
                intent.putExtra(BadgeGroupPlacesActivity.BADGE_GROUP_ID, groups.get(position).getId());
                startActivity(intent);
            }
        });
    }
}
