/*
 * Passes each event to every added service, in the order the services were added.
 */
package uk.co.lanbetro.core.modules.analytics

object AnalyticsManager {
    private val services = mutableListOf<AnalyticsService>()

    fun addService(service: AnalyticsService) {
        services.add(service)
    }

    fun event(event: AnalyticsEvent) {
        services.forEach { it.event(event) }
    }
}
