package uk.co.lanbetro.core.modules.language

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme
import java.util.Locale

/** The user's language choice. Used before the theme is loaded, so every theme read is guarded. */
class LanguageSelector(context: Context) {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("LanguageSelector", Context.MODE_PRIVATE)

    private val languageIds: List<String>
        get() = if (Theme.getInstance().has(IDS_KEY)) Theme.getInstance().getList(IDS_KEY, String::class.java) else emptyList()

    /** The stored choice, else the device language (if the theme offers it), else English. */
    val currentLanguage: String
        get() {
            prefs.getString(PREF_LANGUAGE, null)?.let { return it }
            val system = Locale.getDefault().language
            val ids = languageIds
            return if (system.isNotEmpty() && (ids.isEmpty() || system in ids)) system else "en"
        }

    fun languageSelectorAvailable(): Boolean = languageIds.size >= 2

    fun presentUi(activity: Activity, completion: () -> Unit) {
        val ids = languageIds
        val names = Theme.getInstance().getList(NAMES_KEY, String::class.java)
        AlertDialog.Builder(activity)
            .setTitle(Localiser.stringForIdentifier("LanguageSelectorTitle"))
            .setSingleChoiceItems(names.toTypedArray(), ids.indexOf(currentLanguage)) { dialog, which ->
                prefs.edit().putString(PREF_LANGUAGE, ids[which]).apply()
                // Application.onCreate does not run again on an activity restart, so reload here.
                Localiser.setupCurrentLanguageFromSystem(context)
                dialog.dismiss()
            }
            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
            // Runs after a pick and after a cancel alike.
            .setOnDismissListener { completion() }
            .show()
    }

    companion object {
        private const val IDS_KEY = "modules.language_selector.language_ids"
        private const val NAMES_KEY = "modules.language_selector.language_names"
        private const val PREF_LANGUAGE = "language"
    }
}
