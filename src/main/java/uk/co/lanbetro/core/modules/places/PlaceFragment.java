/*
 * Loads the page bundle named by EXTRA_PAGE_ID into a WebView from its content folder and sets up
 * an additional-content button. setupContentLayout resolves the bundle and wires the WebView so
 * wt: links become app intents. It then calls setupAdditionalContent, which uses the user's last
 * location to decide whether the button shows. A click goes to showAdditionalContent, which
 * launches a single item directly or offers a dialog list.
 */
package uk.co.lanbetro.core.modules.places;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContent;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentItem;
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentLauncher;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

/**
 * A place or page bundle's index.html with its files, plus its additional content when the theme
 * has some. An unknown bundle id closes the screen.
 */
public class PlaceFragment extends BaseFragment {

    @Override
    public int getContentLayout() {
        return R.layout.fragment_place;
    }

    @Override
    public void setupContentLayout(View v, Bundle savedInstance) {
        String bundleId = getArgumentString(PlaceActivity.EXTRA_PAGE_ID, null);
        // When no bundle comes back, the activity finishes and setup stops before any view is
        // touched.
        PageBundle bundle = LanbeTroBundleManager.getBundle(getContext(), bundleId, "PageBundles", null, PageBundle.class);
        if (bundle == null) {
            getActivity().finish();
            return;
        }
        getActivity().setTitle(bundle.getTitle());

        WebView webView = (WebView) v.findViewById(R.id.webPlace);
        // File access is needed because the page is loaded from a file URI inside the bundle's
        // folder.
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links not starting with wt: return false, so the WebView loads them itself. wt:
                // links are always consumed, even when they cannot be turned into an intent.
                if (!url.startsWith("wt:")) {
                    return false;
                }
                try {
                    // buildIntentFromUrl may give null, in which case the tap does nothing.
                    Intent intent = IntentBuilderKt.buildIntentFromUrl(getContext(), new URI(url));
                    if (intent != null) {
                        startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                    // not an app link we can read
                }
                return true;
            }
        });
        webView.loadUrl(Uri.fromFile(new File(bundle.getPathToBundleContent(), "index.html")).toString());

        setupAdditionalContent((Button) v.findViewById(R.id.btnAdditionalContent), bundle);
    }

    /**
     * One button for the primary item; with several items it offers the whole list. Content
     * marked on_location shows only within the place's trigger radius.
     */
    private void setupAdditionalContent(Button button, PageBundle bundle) {
        final AdditionalContent content = new AdditionalContent(bundle.getBundleId());
        double distance = bundle.getDistance(getLastLocation());
        // A negative distance counts as not at the place. For example, distance 40 with trigger
        // radius 50 is at the place, and 60 is not.
        boolean atPlace = distance >= 0 && distance <= bundle.getTriggerRadius();
        // The button keeps its layout visibility when no item is available, or when the content is
        // location-only and the user is outside the radius.
        if (!content.areAnyItemsAvailable() || (content.getOnlyOnLocation() && !atPlace)) {
            return;
        }
        button.setVisibility(View.VISIBLE);
        // Title and subtitle share the button on two lines.
        button.setText(content.primaryCTATitle() + "\n" + content.primaryCTASubtitle());
        Theme.getInstance().themeButton(button, null);
        // The icon resource is looked up by file name through the theme and drawn at the button's
        // left.
        int icon = Theme.getInstance().getDrawableResourceFromFilename(getContext(), content.primaryCTAIconName());
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdditionalContent(content);
            }
        });
    }

    private void showAdditionalContent(AdditionalContent content) {
        final AdditionalContentLauncher launcher = new AdditionalContentLauncher(getContext());
        final List<AdditionalContentItem> items = content.getItems();
        // A single item skips the dialog and goes straight to launchFirstAvailableItem.
        if (items.size() == 1) {
            launcher.launchFirstAvailableItem(content);
            return;
        }
        CharSequence[] names = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            AdditionalContentItem item = items.get(i);
            // Unavailable items keep their row and show the ArNotAvailable texts, so dialog
            // positions still match the items list.
            names[i] = item.isAvailable() ? item.getTitle() + "\n" + item.getSubtitle()
                    : content.getArNotAvailableTitle() + "\n" + content.getArNotAvailableSubtitle();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(content.getTitle())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same items list the names came from; unavailable items
                        // are passed to launch too.
                        launcher.launch(items.get(which));
                    }
                })
                .show();
    }
}
