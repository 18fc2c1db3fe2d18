/*
 * Resolves a text identifier by name against the app's string resources; getIdentifier gives 0
 * when no string has that name, which becomes null.
 */
package uk.co.lanbetro.core.localisation

import android.content.Context

/** Looks identifiers up among the app's Android string resources. */
class SystemLanguageProvider(context: Context) : LanguageProvider {
    private val context = context.applicationContext

    override fun isAvailable(): Boolean = true

    override fun stringForIdentifier(identifier: String): String? {
        val id = context.resources.getIdentifier(identifier, "string", context.packageName)
        return if (id != 0) context.getString(id) else null
    }
}
