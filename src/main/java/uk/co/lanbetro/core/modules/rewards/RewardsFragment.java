/*
 * Lists the rewards of one reward bundle in a themed ListView; each row has a title, description,
 * image and an opacity set by trail completion. setupContentLayout looks up the bundle by the id
 * in the theme's modules.rewards.bundle key. An ArrayAdapter subclass then builds each row from
 * the rewards list, loading the image file through the shared SDImageLoader or falling back to
 * missing_icon.
 */
package uk.co.lanbetro.core.modules.rewards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.Reward;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.theme.Theme;

/**
 * The rewards of the bundle named by modules.rewards.bundle. Rewards whose trail is not yet
 * completed are dimmed.
 */
public class RewardsFragment extends BaseFragment {

    /**
     * Opacity for rewards whose trail is not completed; completed ones are drawn at 1.
     */
    private static final float LOCKED_ALPHA = 0.3f;

    private final SDImageLoader mImageLoader = new SDImageLoader();

    @Override
    public int getContentLayout() {
        return R.layout.fragment_list;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstance) {
        getActivity().setTitle(Theme.getInstance().getString("modules.rewards.title"));

        RewardBundle bundle = LanbeTroBundleManager.getBundle(getContext(),
                Theme.getInstance().getString("modules.rewards.bundle"), RewardBundle.Companion.getCONTAINER(), null,
                RewardBundle.class);
        // The lookup result is used directly, so modules.rewards.bundle must name a reward bundle
        // that exists.
        final List<Reward> rewards = bundle.getRewards();
        final TrailCompletionManager trailCompletionManager = new TrailCompletionManager(getContext());

        ListView list = (ListView) v.findViewById(R.id.list);
        Theme.getInstance().applyColorToView("general.ui_screen_background_color", list);
        list.setAdapter(new ArrayAdapter<Reward>(getContext(), R.layout.image_list_item, rewards) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are, so every field, alpha included, is set
                // again below for each position.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.image_list_item, parent, false);
                Reward reward = rewards.get(position);
                TextView title = (TextView) row.findViewById(R.id.txtRowTitle);
                title.setText(reward.getTitle());
                Theme.getInstance().applyColorToTextView("general.ui_screen_body_text_color", title);
                TextView description = (TextView) row.findViewById(R.id.txtRowSubtitle);
                description.setText(reward.getDescription());
                Theme.getInstance().applyColorToTextView("general.ui_screen_secondary_text_color", description);
                ImageView image = (ImageView) row.findViewById(R.id.imgRowImage);
                // A reward image that is null or not on disk shows missing_icon instead.
                if (reward.getImage() != null && reward.getImage().exists()) {
                    mImageLoader.load(reward.getImage().getAbsolutePath(), image);
                } else {
                    image.setImageResource(R.drawable.missing_icon);
                }
                // Completion is checked for the reward's trail each time the row is bound.
                row.setAlpha(trailCompletionManager.isTrailCompleted(reward.getTrailId()) ? 1f : LOCKED_ALPHA);
                return row;
            }
        });
    }
}
