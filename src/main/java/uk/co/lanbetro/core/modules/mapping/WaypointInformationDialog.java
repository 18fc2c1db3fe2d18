/*
 * Builds a full-screen dialog about one waypoint of a trail, showing its title in bold, an
 * optional estimate of the walking distance from the user, and its HTML description, all in one
 * WebView. The constructor inflates the view, fills the page and prepares a dialog builder; show()
 * then creates the dialog that the buttons dismiss. mDialog stays null until show() runs, which is
 * why every button handler checks it. When a place is linked, a 'Show place' button and, through
 * setCheckInAvailable, a check-in button report back through the listener given to setListener.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import java.net.URI;
import java.net.URISyntaxException;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.HtmlPage;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public class WaypointInformationDialog {

    private final PageBundle mLinkedPlace;
    private final TrailBundle mTrailBundle;
    private final Location mUserLocation;
    private final Integer mWaypointIndex;

    private AlertDialog.Builder mAlertDialogBuilder;
    /**
     * Set only by show(), and replaced on each call, so the buttons always dismiss the most
     * recently shown dialog.
     */
    private AlertDialog mDialog;
    private WebView mWebView;
    /**
     * Kept from createDialog so that distanceEstimates has a Context to pass to the calculator.
     */
    private Activity mActivity;
    private Button mCheckInPlaceButton;

    private WaypointInformationDialogListener mListener;

    public WaypointInformationDialog(Activity activity,
                                     ViewGroup rootView,
                                     String title, String description,
                                     PageBundle linkedPlace,
                                     TrailBundle trailBundle,
                                     Location userLocation,
                                     Integer waypointIndex) {
        // These fields are assigned before createDialog runs, because distanceEstimates, which is
        // called from it, reads them.
        mLinkedPlace = linkedPlace;
        mTrailBundle = trailBundle;
        mUserLocation = userLocation;
        mWaypointIndex = waypointIndex;
        createDialog(activity, title, description, rootView);
    }

    /**
     * Both place button handlers call the listener directly, so it should be set before show()
     * whenever a place is linked.
     */
    public void setListener(WaypointInformationDialogListener listener) {
        mListener = listener;
    }

    private void createDialog(final Activity activity, String title, String description, ViewGroup rootView) {
        mActivity = activity;
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.walking_route_dialog, rootView, false);

        // Load the web view with the contents of the waypoint
        mWebView = (WebView) view.findViewById(R.id.webview_details);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");

        // Handle special lanbetro URLs for Android here
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The routing is the same as on the route description screen: "wt:" links become
                // in-app intents, and all other links load in the WebView.
                if (url.startsWith("wt:")) {
                    handleAppUrl(url);
                    return true;
                }
                return false;
            }

            private void handleAppUrl(String url) {
                try {
                    // URLs that cannot be parsed, and URLs that map to no intent, are dropped
                    // without any message.
                    Intent intent = IntentBuilderKt.buildIntentFromUrl(activity, new URI(url));
                    if (intent != null) activity.startActivity(intent);
                } catch (URISyntaxException exception) {
                    // ignore
                }
            }
        });

        // Build content to show in dialog
        HtmlPage htmlPage = new HtmlPage();
        htmlPage.addParagraph(String.format("<b>%s</b>", title));
        // The distance line is omitted when the theme flag is set. Otherwise it becomes the second
        // paragraph, between the title and the description.
        if (!Theme.getInstance().getBoolean("modules.map.disable_distance_to_waypoint")) {
            htmlPage.addParagraph(distanceEstimates());
        }
        // The description is added as given, so any HTML markup in it is rendered rather than
        // shown as text.
        htmlPage.addParagraph(description);

        // A null base URL and a null history URL are passed; taps on links in the page go through
        // the client set above.
        mWebView.loadDataWithBaseURL(null, htmlPage.page(), "text/html", "utf-8", null);

        // Create a dialog
        mAlertDialogBuilder = new AlertDialog.Builder(activity);
        mAlertDialogBuilder.setView(view);
        mAlertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = mAlertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);

        // Find the 'X' button to allow the user to dismiss the dialog
        ImageButton dismissButton = (ImageButton) view.findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        // Find the 'Show place' button to allow the user to load a local guide place
        final Button showPlaceButton = (Button) view.findViewById(R.id.btn_show_place);
        mCheckInPlaceButton = (Button) view.findViewById(R.id.btn_checkin_place);
        // The check-in button starts hidden; only setCheckInAvailable(true) shows it and gives it
        // a handler.
        mCheckInPlaceButton.setVisibility(View.GONE);

        if (mLinkedPlace == null) {
            // Hide the button, user shouldn't be able to click it
            showPlaceButton.setVisibility(View.GONE);
        } else {
            // Set up button listener
            showPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // The dialog is dismissed first, then the listener gets the same place object
                    // that was passed to the constructor.
                    mListener.onShowLinkedPlace(mLinkedPlace);
                }
            });
        }
    }

    /**
     * Call this after construction; it only changes the button that createDialog found. The
     * check-in handler passes mLinkedPlace, which is null when no place was linked.
     */
    public void setCheckInAvailable(boolean checkInAvailable) {
        if (checkInAvailable) {
            mCheckInPlaceButton.setVisibility(View.VISIBLE);
            mCheckInPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mListener.onCheckInToPlace(mLinkedPlace);
                }
            });
        } else {
            mCheckInPlaceButton.setVisibility(View.GONE);
        }
    }

    public void show() {
        // Show the dialog, then change the size
        mDialog = mAlertDialogBuilder.create();
        mDialog.show();
        Window window = mDialog.getWindow();
        // MATCH_PARENT on both axes makes the dialog window fill the screen instead of using the
        // default dialog size.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns the sentence for the second paragraph. A null from the calculator gives the fixed
     * fallback sentence; otherwise the calculator's text is placed in the template, so a returned
     * "1.2 miles" gives "It is approximately 1.2 miles to this waypoint if you are following the
     * route as shown on the map."
     */
    private String distanceEstimates() {
        WaypointCalculator calculator = new WaypointCalculator();
        String distance = calculator.distanceAsString(mActivity, mTrailBundle,
                mUserLocation, mWaypointIndex);
        if (distance == null) {
            return "The distance to this waypoint cannot be estimated.";
        }
        return String.format("It is approximately %s to this waypoint if you are " +
                "following the route as shown on the map.", distance);
    }

    /**
     * Callbacks for the two place buttons; each one runs after the dialog has been dismissed and
     * receives the linked place.
     */
    public interface WaypointInformationDialogListener {
        void onShowLinkedPlace(PageBundle linkedPlace);

        void onCheckInToPlace(PageBundle linkedPlace);
    }
}
