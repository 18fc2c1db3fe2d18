/*
 * A destination for analytics events, registered through AnalyticsManager.addService.
 */
package uk.co.lanbetro.core.modules.analytics

interface AnalyticsService {
    fun event(event: AnalyticsEvent)
}
