/*
 * Immutable holder for one onboarding page, filled once through the constructor and read through
 * getters only. getUseAltBody tells the reader whether getAltBody should be shown in place of
 * getBody. The info button text and URL are null on pages without an extra info link.
 */
package uk.co.lanbetro.core.modules.onboarding;

/** One onboarding page: texts, icon (drawable name), buttons and what the primary button does. */
public class OnboardingPage {
    private final OnboardingPageType mType;
    private final String mTitle;
    private final String mBody;
    private final String mAltBody;
    /**
     * No getter combines the two bodies; the choice between mBody and mAltBody is left to whoever
     * reads the page.
     */
    private final boolean mUseAltBody;
    private final String mIconName;
    private final String mButton;
    /**
     * Passed as null together with mInfoURL for pages that offer no info link.
     */
    private final String mInfoButton;
    private final String mInfoURL;

    public OnboardingPage(OnboardingPageType type, String title, String body, String altBody, boolean useAltBody,
                          String iconName, String button, String infoButton, String infoURL) {
        mType = type;
        mTitle = title;
        mBody = body;
        mAltBody = altBody;
        mUseAltBody = useAltBody;
        mIconName = iconName;
        mButton = button;
        mInfoButton = infoButton;
        mInfoURL = infoURL;
    }

    public OnboardingPageType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getAltBody() {
        return mAltBody;
    }

    public boolean getUseAltBody() {
        return mUseAltBody;
    }

    public String getIconName() {
        return mIconName;
    }

    public String getButton() {
        return mButton;
    }

    public String getInfoButton() {
        return mInfoButton;
    }

    public String getInfoURL() {
        return mInfoURL;
    }
}
