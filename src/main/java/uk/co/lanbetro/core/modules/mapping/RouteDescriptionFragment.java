/*
 * Shows a route's HTML description in a WebView, taking the description and title from the
 * fragment's arguments and putting the title on the host activity. Links with the "wt:" scheme are
 * kept out of the WebView and turned into in-app intents, while any other link is left for the
 * WebView to load.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public class RouteDescriptionFragment extends BaseFragment {

    public static final String EXTRA_ROUTE_TITLE = "uk.co.lanbetro.abbeydale." +
            "activities.base.BaseActivity.EXTRA_ROUTE_TITLE";

    public static final String EXTRA_ROUTE_DESCRIPTION = "uk.co.lanbetro.abbeydale." +
            "activities.base.BaseActivity.EXTRA_ROUTE_DESCRIPTION";

    @Override
    public int getContentLayout() {
        return R.layout.activity_route_description;
    }

    @Override
    public void setupContentLayout(View view, Bundle savedInstanceState) {
        WebView webView = (WebView) view.findViewById(R.id.route_description);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        String description = getArgumentString(EXTRA_ROUTE_DESCRIPTION, "");
        // Loaded as it is (not URL-decoded), so "#" and "%" in the description stay. A missing
        // description argument loads an empty page.
        webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from following the link itself; returning false
                // lets it load any URL that does not start with "wt:".
                if (url.startsWith("wt:")) {
                    handleAppUrl(url);
                    return true;
                }
                return false;
            }

            private void handleAppUrl(String url) {
                // A URL that java.net.URI cannot parse, or one for which the builder returns no
                // intent, makes the tap do nothing.
                try {
                    Intent intent = IntentBuilderKt.buildIntentFromUrl(getContext(), new URI(url));
                    if (intent != null) getContext().startActivity(intent);
                } catch (URISyntaxException exception) {
                    // ignore
                }
            }
        });

        // A missing title argument falls back to null, unlike the description, which falls back to
        // an empty string.
        getActivity().setTitle(getArgumentString(RouteDescriptionFragment.EXTRA_ROUTE_TITLE, null));
    }
}
