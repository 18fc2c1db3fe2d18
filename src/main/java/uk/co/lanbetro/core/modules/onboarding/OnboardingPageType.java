/*
 * Kinds of onboarding page: a location or storage permission request, or a purely informational
 * page.
 */
package uk.co.lanbetro.core.modules.onboarding;

public enum OnboardingPageType {
    Location, Storage, Info
}
