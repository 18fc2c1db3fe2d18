/*
 * One analytics event: a name, optional bundle id and optional string attributes.
 */
package uk.co.lanbetro.core.modules.analytics

data class AnalyticsEvent(val name: String, val bundleId: String?, val customAttributes: Map<String, String>?)
