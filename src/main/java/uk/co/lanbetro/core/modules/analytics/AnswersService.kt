/*
 * Turns an AnalyticsEvent into a Crashlytics Answers custom event named after it, adds its bundle
 * id as ContentID and any custom attributes, then logs it.
 */
package uk.co.lanbetro.core.modules.analytics

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

class AnswersService : AnalyticsService {
    override fun event(event: AnalyticsEvent) {
        var builder = CustomEvent(event.name)
        if(event.bundleId != null) {
            builder.putCustomAttribute("ContentID",  event.bundleId)
        }

        event.customAttributes?.forEach {
            builder.putCustomAttribute(it.key, it.value)
        }

        Answers.getInstance().logCustom(builder)
    }
}
