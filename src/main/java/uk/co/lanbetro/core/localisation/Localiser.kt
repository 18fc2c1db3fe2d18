/*
 * Holds the active language and an ordered list of LanguageProviders, and resolves identifiers and
 * {$KEY$} placeholders against them. setupCurrentLanguage, reached through
 * setupCurrentLanguageFromSystem, must run first: it rebuilds the provider list from asset and
 * downloaded .strings files. Lookups search the providers added last first, and fall back to the
 * identifier itself. translateUi and translatePreferenceScreen treat the current texts of tagged
 * views and of preferences as identifiers and replace them. updateLocalisationData writes
 * downloaded strings into filesDir, where the next setup loads them with the highest priority.
 */
package uk.co.lanbetro.core.localisation

import android.content.Context
import android.preference.DialogPreference
import android.preference.ListPreference
import android.preference.PreferenceGroup
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import trikita.log.Log
import uk.co.lanbetro.core.modules.language.LanguageSelector
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import kotlin.text.Charsets

object Localiser {
    private val prefs = "Localiser"
    var currentLanguage = "en"
    /**
     * Set to true by setupCurrentLanguage when the stored language differs; nothing in this object
     * sets it back to false.
     */
    var languageChanged = false

    private val prefLanguage = "language"

    fun setupCurrentLanguageFromSystem(context: Context) {
        val languageSelector = LanguageSelector(context)

        val languageIdentifier = languageSelector.currentLanguage
        // With an empty territory, the territory-specific names come out as, for example,
        // "base_fr_.strings". They are tried like any other file and skipped if missing.
        val territoryIdentifier = ""

        setupCurrentLanguage(context, languageIdentifier, territoryIdentifier)
    }

    /**
     * The provider list is cleared first, so calling this again replaces the old providers instead
     * of stacking on top of them.
     */
    private fun setupCurrentLanguage(context: Context, languageIdentifier: String, territoryIdentifier: String) {
        currentLanguage = languageIdentifier

        // Clear out providers
        providers.clear()

        // First add the system localisation provider.
        providers.add(SystemLanguageProvider(context))

        // Then add app resource files

        val possibleResourceFiles = listOf(
                // Plain English
                "base_en.strings",
                "app_en.strings",
                // Downloaded English
                "+app_en.strings",
                // Standard language templates
                "base_${languageIdentifier}.strings",
                "base_${languageIdentifier}_${territoryIdentifier}.strings",
                // App Specific translations
                "app_${languageIdentifier}.strings",
                "app_${languageIdentifier}_${territoryIdentifier}.strings",
                // Downloaded Translations
                "+app_${languageIdentifier}.strings",
                "+app_${languageIdentifier}_${territoryIdentifier}.strings")

        // List order is priority order, lowest first. For "fr", a key found in +app_fr.strings
        // overrides app_fr.strings, which overrides base_en.strings. For "en", the English files
        // are added twice, and the later copy is searched first.
        for (file in possibleResourceFiles) {
            try {
                var provider : LanguageProvider

                // A "+" prefix marks a file in filesDir, the one written by
                // updateLocalisationData, with the "+" stripped from its name.
                if ( file.startsWith("+") ) {
                    val path = File(basePathForDownloadedLanguages(context),file.substring(1))
                    provider = FileLanguageProvider().apply { this.loadFromPath(path.absolutePath) }
                }
                else {
                    provider = FileLanguageProvider().apply { this.loadFromAssetPath(context, file) }
                }

                addProvider(provider)
            }
            catch (e: FileNotFoundException) {
                // Only a missing file is skipped; any other exception while loading escapes from
                // setup.
                Log.w( "Could not load localisation for provider: $file")
            }
        }

        // On first run no language is stored yet, so languageChanged stays false; the new language
        // is then saved for the next comparison.
        val sharedPrefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        val lastLanguage = sharedPrefs.getString(prefLanguage, null)
        if (lastLanguage != null && lastLanguage != languageIdentifier) {
            languageChanged = true
        }
        sharedPrefs.edit().putString(prefLanguage, languageIdentifier).apply()
    }

    private val providers = mutableListOf<LanguageProvider>()
    /**
     * Providers that report they are not available are dropped. A provider added after setup is
     * searched first until the next setup clears the list.
     */
    fun addProvider(provider: LanguageProvider) {
        if ( provider.isAvailable() == true ) {
            providers.add(provider)
        }
    }

    private fun basePathForDownloadedLanguages(context: Context): File {
        return context.filesDir
    }

    // region String Retrieval

    private const val translationTag: String = "translate"

    /**
     * Each view whose tag is the string "translate" has its current text looked up as an
     * identifier. Button and TextView are handled the same way.
     */
    fun translateUi(root: ViewGroup) {
        // Get all the elements - find a tag name of translate (value: identity)
        for (viewToTranslate in viewsByTag(root, translationTag)) {

            // Switch on single translations
            if ( viewToTranslate is Button ) {
                viewToTranslate.text = stringForIdentifier(viewToTranslate.text.toString())
            }
            else if ( viewToTranslate is TextView ) {
                viewToTranslate.text = stringForIdentifier(viewToTranslate.text.toString())
            }

            // Clearing the tag means a later call skips this view, so already translated text is
            // not looked up again.
            viewToTranslate.tag = null
        }
    }

    /**
     * Walks the preference tree recursively. Titles, summaries, dialog titles and ListPreference
     * entries are replaced, while entryValues stay untouched.
     */
    fun translatePreferenceScreen(root: PreferenceGroup) {
        for (i in 0 until root.preferenceCount) {
            val preference = root.getPreference(i)

            if (preference.title != null) {
                preference.title = stringForIdentifier(preference.title.toString())
            }
            if (preference.summary != null) {
                preference.summary = stringForIdentifier(preference.summary.toString())
            }

            if (preference is DialogPreference) {
                preference.dialogTitle = stringForIdentifier(preference.dialogTitle.toString())
            }

            if (preference is ListPreference) {
                preference.entries = preference.entries.map { stringForIdentifier(it.toString()) ?: "" }.toTypedArray()
            }

            if (preference is PreferenceGroup) {
                translatePreferenceScreen(preference)
            }
        }
    }

    /**
     * Depth-first: the matching views inside a child group are added before that group itself.
     */
    private fun viewsByTag(root: ViewGroup, tag: String?): List<View> {
        val views = mutableListOf<View>()
        val childCount = root.childCount
        for (i in 0 until childCount) {
            val child = root.getChildAt(i)
            if (child is ViewGroup) {
                views.addAll(viewsByTag(child, tag))
            }

            val tagObj = child.tag
            if (tagObj != null && tagObj is String && tagObj == tag) {
                views.add(child)
            }
        }
        return views
    }

    /**
     * Matches placeholders such as "{$NAME$}", capturing "NAME"; only word characters are allowed
     * between the markers.
     */
    private val translationRegex = Regex("\\{\\$([\\w_]+)\\$\\}")

    fun translate(string: String) : String {
        // Find all the stuff in the form {$KEY$} in body
        val replacements = mutableMapOf<String, String>()
        // Replacements are collected first and then applied, so each distinct placeholder is
        // looked up once even if it repeats.
        for (match in translationRegex.findAll(string)) {
            if (match.groupValues.size != 2) {
                continue
            }
            val key = match.groupValues[1]
            // An unknown key falls back to its own name, so "Hi {$NAME$}" becomes "Hi Sam" when
            // NAME is "Sam" and "Hi NAME" when no provider has it.
            stringForIdentifier(key)?.let {
                val fullKey = "{\$${key}\$}"
                replacements[fullKey] = it
            }
        }

        var translatedString = string
        for ( (key, value) in replacements ) {
            translatedString = translatedString.replace(key, value)
        }
        return translatedString
    }

    /**
     * Returns the key of the first placeholder only, and null for null input or text without a
     * placeholder.
     */
    fun rawIdentifierFrom(string: String?) : String? {
        var identifier: String? = null
        if (string != null) {
            val matches = translationRegex.find(string)
            matches?.let {
                identifier = it.groupValues[1]
            }
        }
        return identifier
    }

    // endregion

    // region Language Providers

    fun stringForIdentifier(identifier: String): String? {
        // Go through the providers backwards (so the last take preference)
        for (provider in providers.reversed()) {
            val string = provider.stringForIdentifier(identifier)
            if (string != null) {
                // Only strings found in a provider go through format conversion; the returned
                // identifier fallback does not.
                return replaceAppleFormatSpecifiers(string)
            }
        }

        // If we get nothing, just return the original identifier
        return identifier
    }

    /**
     * Converts "%@" to "%s", and "%ld" and "%lu" to "%d", so translated strings can be used with
     * Java-style String.format.
     */
    private fun replaceAppleFormatSpecifiers(string : String?): String? {
        var newString : String? = null
        if ( string != null ) {
            newString = string
            newString = newString.replace("%@", "%s")
            newString = newString.replace("%ld", "%d")
            newString = newString.replace("%lu", "%d")
        }
        return newString
    }

    /**
     * Overwrites filesDir/app_<language>.strings with one "key" = "value"; line per entry,
     * escaping double quotes and line breaks and dropping non-string values. The next
     * setupCurrentLanguage loads this file as "+app_<language>.strings".
     */
    fun updateLocalisationData(context: Context, json: JSONObject, language: String) {
        val fileName = "app_${language}.strings"
        val outputFile = File(basePathForDownloadedLanguages(context), fileName)

        val lines = mutableListOf<String>()

        for (key in json.keys()) {
            val value = json.get(key)

            // Only string values are written
            if (value is String) {
                // A value like say "hi" is written as "GREETING" = "say \"hi\""; which matches
                // what FileLanguageProvider unescapes.
                val keyValuePair = "\"${key}\" = \"${json.getString(key).replace("\"", "\\\"").replace("\n", "\\n")}\";"
                lines.add(keyValuePair)
            }
        }

        // Any existing file is overwritten, and write failures are thrown to the caller.
        outputFile.writeText(lines.joinToString("\n"), Charsets.UTF_8)
    }

    // endregion
}
