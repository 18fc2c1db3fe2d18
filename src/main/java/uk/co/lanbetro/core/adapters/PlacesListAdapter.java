/*
 * Binds a list of place page bundles to list rows, each showing the title, a distance from a
 * reference location when one is known, the badge image and a check-in state. Theme settings read
 * in the constructor decide how check-ins show: the icon of a place with no check-in can be
 * dimmed, and the mask can switch to an outlined version for a place with one. updatePlaces
 * replaces the whole list and refreshes the rows. setReferenceLocation only stores the location,
 * so distances change the next time rows are bound.
 */
package uk.co.lanbetro.core.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

public class PlacesListAdapter extends BaseAdapter implements ListAdapter {

    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    public static LayoutInflater inflater = null;
    private final SDImageLoader mImageLoader = new SDImageLoader();
    private Context mContext;
    private List<PageBundle> mPlaces;
    private Location mReferenceLocation;
    private final CheckInManager mCheckInManager;
    private float mAlphaIfNoCheckIn;
    private final boolean mAddBorderIfCheckIn;

    public PlacesListAdapter(Context context, List<PageBundle> places) {
        mContext = context.getApplicationContext();
        mPlaces = places;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCheckInManager = new CheckInManager(context);
        // When the theme lacks this key the alpha stays at 1.0, which the check in getView treats
        // as no dimming.
        mAlphaIfNoCheckIn = Theme.getInstance().has("modules.page.list_alpha_if_no_check_in") ? Theme.getInstance().getFloat("modules.page.list_alpha_if_no_check_in") : 1.0f;
        mAddBorderIfCheckIn = Theme.getInstance().getBoolean("modules.page.border_if_check_in");
    }

    public void updatePlaces(List<PageBundle> places) {
        mPlaces = places;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PageBundle bundle = mPlaces.get(position);
        Theme theme = Theme.getInstance();

        // A new row is inflated on every call and convertView is not used, so each row starts from
        // the layout's defaults and the alpha set below never needs resetting.
        View view = inflater.inflate(R.layout.place_list_item, parent, false);

        ImageView outlineMask = (ImageView) view.findViewById(R.id.circle_mask);

        theme.applyColorToView("general.ui_tablerow_background_color", view);
        // Without the border option the mask is tinted to the row background so it blends in; with
        // it, the mask image is chosen further down by check-in state.
        if (!mAddBorderIfCheckIn) {
            theme.applyTintToImage("general.ui_tablerow_background_color", outlineMask);
        }

        TextView title = (TextView) view.findViewById(R.id.item_name);
        theme.applyColorToTextView("general.ui_screen_body_text_color", title);
        
        TextView distance = (TextView) view.findViewById(R.id.item_distance);
        theme.applyColorToTextView("general.ui_screen_secondary_text_color", distance);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setBackgroundColor(Color.TRANSPARENT);

        ImageView disclosure = (ImageView) view.findViewById(R.id.disclosure);
        theme.applyTintToImage("general.ui_accessory_tint_color", disclosure);

        View divider = view.findViewById(R.id.menu_divider);
        theme.applyColorToView("general.ui_table_separator_color", divider);

        title.setText(bundle.getTitle());
        // A negative distance is treated as unknown and clears the text, the same as when no
        // reference location has been set.
        if ((mReferenceLocation != null) && !(bundle.getDistanceFrom(mReferenceLocation) < 0)) {
            String distanceString = String.format(Localiser.INSTANCE.stringForIdentifier("MapDistanceAway"),
                    bundle.getDistanceFromString(mContext, mReferenceLocation));
            distance.setText(distanceString);
        } else {
            distance.setText("");
        }

        File pathToFile = bundle.getBadgePath();
        // A badge file that is missing falls back to a bundled placeholder icon, and no load is
        // attempted.
        if (pathToFile.exists()) {
            mImageLoader.load(pathToFile.getAbsolutePath(), icon);
        } else {
            icon.setImageResource(R.drawable.missing_icon);
        }

        boolean hasCheckIn = mCheckInManager.numberOfCheckIns(bundle) > 0;

        // Dimming needs both a configured alpha below 1 and zero check-ins: with an alpha of 0.4,
        // a place with no check-ins draws at 0.4 and a place with any check-in keeps full opacity.
        if (mAlphaIfNoCheckIn < 1.0f && !hasCheckIn) {
            icon.setAlpha(mAlphaIfNoCheckIn);
        }
        if (mAddBorderIfCheckIn) {
            if (hasCheckIn) {
                outlineMask.setImageResource(R.drawable.circle_mask_outlined);
            } else {
                outlineMask.setImageResource(R.drawable.circle_mask);
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        return mPlaces.size();
    }

    @Override
    public Object getItem(int index) {
        return mPlaces.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Uses the hash of the bundle id, so the id follows the place and not its row position.
        return mPlaces.get(position).getBundleId().hashCode();
    }

    public void setReferenceLocation(Location location) {
        mReferenceLocation = location;
    }
}
