package uk.co.lanbetro.core.modules.onboarding;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.theme.Theme;

/**
 * The onboarding pages: an intro, a location page and a storage page when those permissions are
 * missing, and a closing page before the first content download.
 */
public class OnboardingViewModel {
    private final List<OnboardingPage> mPages = new ArrayList<>();
    private int mCurrentPageIndex;

    public OnboardingViewModel(boolean needsLocationPermission, boolean needsStoragePermission) {
        Theme theme = Theme.getInstance();
        String infoUrl = theme.getString("modules.onboarding.info_url");
        mPages.add(new OnboardingPage(OnboardingPageType.Info, text("OnboardingWelcomeTitle"), text("OnboardingWelcomeBody"),
                null, false, "onboarding_welcome", text("OnboardingWelcomeButton"),
                infoUrl != null ? text("OnboardingMoreInfoButton") : null, infoUrl));
        if (needsLocationPermission) {
            // With beacons on, the location permission also covers finding them.
            mPages.add(new OnboardingPage(OnboardingPageType.Location, text("OnboardingLocationTitle"), text("OnboardingLocationBody"),
                    text("OnboardingLocationBeaconsBody"), theme.getBoolean("modules.beacons.enabled"),
                    "onboarding_location", text("OnboardingLocationButton"), null, null));
        }
        if (needsStoragePermission) {
            mPages.add(new OnboardingPage(OnboardingPageType.Storage, text("OnboardingStorageTitle"), text("OnboardingStorageBody"),
                    null, false, "onboarding_storage", text("OnboardingStorageButton"), null, null));
        }
        mPages.add(new OnboardingPage(OnboardingPageType.Info, text("OnboardingReadyTitle"), text("OnboardingReadyBody"),
                null, false, "onboarding_ready", text("OnboardingReadyButton"), null, null));
    }

    private static String text(String identifier) {
        return Localiser.INSTANCE.stringForIdentifier(identifier);
    }

    /** Every page after the intro has an indicator dot, plus one for the content download that follows. */
    public int getTotalPagesCount() {
        return mPages.size();
    }

    public OnboardingPage getCurrentPage() {
        return mPages.get(mCurrentPageIndex);
    }

    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    public boolean isProgressViewVisible() {
        return mCurrentPageIndex > 0;
    }

    /** True on the last page. */
    public boolean isFinished() {
        return mCurrentPageIndex >= mPages.size() - 1;
    }

    public void nextPage() {
        if (!isFinished()) {
            mCurrentPageIndex++;
        }
    }
}
