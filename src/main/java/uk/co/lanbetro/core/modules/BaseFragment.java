/*
 * Base class for content fragments that inflates a subclass layout, lets the subclass wire it up,
 * then passes the whole view tree through the localiser and keeps it as the root view. Each resume
 * may show a themed Bluetooth-off toast, gated by a static flag that every instance in the process
 * shares. The rest are helpers that subclasses call: theme colours scoped by an optional section
 * id, null-safe reads of fragment arguments, button styling, simple alerts, activity results and
 * location lookup. Beacon and location hooks do nothing here and are meant for subclasses to
 * override.
 */
package uk.co.lanbetro.core.modules;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.classes.BadgeGroup;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.BadgesBundle;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.theme.Theme;

public abstract class BaseFragment extends Fragment {
    /**
     * Static, so once any fragment has shown the Bluetooth warning, no other fragment shows it
     * again in this process unless alwaysShowBluetoothOffMessage() returns true.
     */
    private static boolean mHasShownBluetoothOff = false;
    private View mRootView;

    public abstract int getContentLayout();

    public abstract void setupContentLayout(View v, Bundle savedInstance);


    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(getContentLayout(), container, false);

        // Subclass setup runs first, and translation then covers the whole inflated tree,
        // including any views the subclass has changed.
        setupContentLayout(v, savedInstanceState);
        Localiser.INSTANCE.translateUi((ViewGroup)v);
        mRootView = v;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the Bluetooth check repeats each time the fragment comes back
        // to the foreground.
        showBluetoothWarningMessage();
    }

    /**
     * The colour is looked up through getRelatedSectionId(), so a subclass that overrides it gets
     * section-specific colours, and the base class passes null.
     */
    public int getColor(String key){
        return Theme.getInstance().getColor(getRelatedSectionId(), key);
    }

    public void applyColorsToView(String normalColorKey, String highlightedColorKey, View v){
        // Both keys are mapped through the section before the theme applies them as the normal and
        // highlighted states of the view.
        String normalKey = Theme.getInstance().getColorKey(getRelatedSectionId(), normalColorKey);
        String highlightedKey = Theme.getInstance().getColorKey(getRelatedSectionId(), highlightedColorKey);
        Theme.getInstance().applyColorsToView(normalKey, highlightedKey, v);
    }

    public void showBluetoothWarningMessage(){
        // The warning appears only if the theme defines a message, it has not been shown yet (or
        // the subclass forces it), the device has a Bluetooth adapter, and that adapter is fully
        // off.
        if(Theme.getInstance().has("modules.beacons.bluetooth_off_message")) {
            if(!mHasShownBluetoothOff || alwaysShowBluetoothOffMessage()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                        // The flag is set before the toast is built, so the message counts as
                        // shown even if building the toast fails.
                        mHasShownBluetoothOff = true;
                        String message = Theme.getInstance().getString("modules.beacons.bluetooth_off_message");

                        Toast toast = new Toast(getContext());
                        toast.setDuration(Toast.LENGTH_LONG);
                        // Converts 64dp to pixels for the vertical offset from the top; on a
                        // screen with density 2.0 this is 128px.
                        toast.setGravity(Gravity.TOP, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getContext().getResources().getDisplayMetrics()));
                        View toastView = getLayoutInflater().inflate(R.layout.custom_toast, null);
                        TextView txtMessage = (TextView) toastView.findViewById(R.id.txtMessage);
                        txtMessage.setText(message);
                        toast.setView(toastView);
                        toast.show();
                    }
                }
            }
        }
    }

    public View getRootView() {
        return mRootView;
    }

    public List<BadgeGroup> getBadgeGroups(){
        // The badge groups come from a shared bundle stored under the name "BadgeGroups" and read
        // as a BadgesBundle.
        BadgesBundle badgesBundle = LanbeTroBundleManager.getSingletonBundle(getActivity(), "BadgeGroups", BadgesBundle.class);
        return badgesBundle.getBadgeGroups();
    }

    /**
     *  Return the related section id for accessing theme colors, or null when there is none.
     *
     * @return
     */
    @Nullable
    public String getRelatedSectionId(){
        return null;
    }

    /**
     * Like the helpers below it, this returns the default when the fragment has no arguments, so
     * callers do not need a null check.
     */
    public boolean getArgumentBoolean(String key, boolean defValue){
        if(getArguments() == null){
            return defValue;
        }
        return getArguments().getBoolean(key, defValue);
    }

    public String getArgumentString(String key, String defaultValue){
        if(getArguments() == null){
            return defaultValue;
        }
        return getArguments().getString(key, defaultValue);
    }

    public int getArgumentInt(String key, int defValue){
        if(getArguments() == null){
            return defValue;
        }
        return getArguments().getInt(key, defValue);
    }

    public List<String> getArgumentStringList(String key){
        if(getArguments() == null){
            return new ArrayList<String>();
        }
        // The result is null when the key is missing or holds another type, so both that case and
        // missing arguments give an empty list.
        ArrayList<String> strVals = getArguments().getStringArrayList(key);
        if(strVals == null){
            return new ArrayList<String>();
        }
        return strVals;
    }

    /**
     *
     * @param btn
     * @param leftImageResourceID - pass 0 for no image
     * @param rightImageResourceID - pass 0 for no image
     */
    public void addImagesToButton(Button btn, int leftImageResourceID, int rightImageResourceID){

        // A space is padded on each side that gets an image, and an ImageSpan replaces that space;
        // for "Go" with both images the text becomes " Go ", with spans at 0..1 and 3..4.
        CharSequence text = (leftImageResourceID != 0 ? " " : "") + btn.getText() + (rightImageResourceID != 0 ? " " : "");
        Spannable spannable = new SpannableString(text);
        if (leftImageResourceID != 0) {
            spannable.setSpan(new ImageSpan(btn.getContext(), leftImageResourceID, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(rightImageResourceID != 0) {
            // With only a right image the text is "Go " of length 3, so the span covers 2..3.
            spannable.setSpan(new ImageSpan(btn.getContext(), rightImageResourceID, ImageSpan.ALIGN_BASELINE), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        btn.setText(spannable);
    }

    public void quickAlert(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message);

        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton(getString("BaseOK"), null);

        builder.show();
    }

    public void returnResult(int resultCode, Intent resultIntent){
        // The result is set before finish() so that it reaches the caller when the activity
        // closes.
        getActivity().setResult(resultCode, resultIntent);
        getActivity().finish();
    }

    public void locationUpdated(){
        //override as necessary
    }

    public Location getLastLocation(){
        // Returns null when the fragment is detached or its host is not a BaseActivity.
        if(getActivity() == null || !(getActivity() instanceof BaseActivity))
            return null;

        BaseActivity activity = (BaseActivity) getActivity();
        Location location = activity.getLastLocation();
        // The host activity's location is preferred, and the application-wide last location is
        // used only when the activity has none.
        return location == null ? BaseApplication.getLastLoc() : location;
    }
    /**
     * Returns an empty list by default, so a subclass must override this, together with
     * onBeaconFound, to take part in beacon scanning.
     */
    public List<Beacon> getBeaconsToFind(){
        return new ArrayList<>();
    }

    public void onBeaconFound(Beacon beacon, boolean firstSighting) {
    }

    /**
     * Style a button based upon the theme.
     * It requires a themeKey which is the first part of the key, eg Save Button would be "save" from "save_background_color"
     *
     * @param btn
     * @param themeKey
     * @param leftImageResourceId
     * @param rightImageResourceId
     */
    public void styleButton(Button btn, String themeKey, int leftImageResourceId, int rightImageResourceId) {

        // Theme keys are built from the prefix, so "save" reads "save_background_color" and
        // "save_text_color"; unlike getColor, these are not mapped through the section id.
        btn.setBackgroundColor(Theme.getInstance().getColor(String.format("%s_background_color", themeKey)));
        btn.setTextColor(Theme.getInstance().getColor(String.format("%s_text_color", themeKey)));

        // Images are set as compound drawables outside the text, unlike addImagesToButton, which
        // puts them inside the text as spans.
        btn.setCompoundDrawablesWithIntrinsicBounds(
                leftImageResourceId != 0 ? ContextCompat.getDrawable(getContext(), leftImageResourceId) : null,
                null,
                rightImageResourceId != 0 ? ContextCompat.getDrawable(getContext(), rightImageResourceId) : null,
                null);
    }

    /**
     * This overload takes a String identifier and resolves it through the localiser, not through
     * Android string resources.
     */
    public String getString(String identifier){
        return Localiser.INSTANCE.stringForIdentifier(identifier);
    }

    /**
     * A subclass returns true here to show the Bluetooth warning on every resume, ignoring the
     * shared flag.
     */
    public boolean alwaysShowBluetoothOffMessage(){
        return false;
    }
}
