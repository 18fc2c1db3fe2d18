package uk.co.lanbetro.core.localisation

import android.content.Context
import trikita.log.Log
import uk.co.lanbetro.core.utils.AssetReader
import java.io.File
import java.io.FileNotFoundException

class FileLanguageProvider : LanguageProvider {
    private var isLoaded: Boolean = false
    private val stringTable: MutableMap<String, String> = mutableMapOf()

    fun loadFromAssetPath(context: Context, assetPath: String) {
        AssetReader.readFileAsString(context, assetPath)?.let { content ->
            loadFromString(content)
        } ?: throw FileNotFoundException(assetPath)
    }

    fun loadFromPath(path: String) {
        loadFromString(File(path).readText())
    }

    /**
     * Expects lines like "KEY" = "VALUE"; and ignores all others. A repeated key keeps the last
     * value, and escaped quotes (\") and line breaks (\n) are unescaped.
     */
    fun loadFromString(string: String) {
        for (line in string.lines()) {
            val stringsLine = line.trim()

            // Get the quote delimited elements
            if (stringsLine.startsWith("\"") && stringsLine.endsWith("\";")) {
                try {
                    val key: String?
                    val value: String?

                    // Split into elements delimited by the " and substrings
                    key = stringsLine.substring(1, stringsLine.indexOf("\"", 1))
                    // For "HELLO" = "Hi"; the search starts past the key's closing quote at index
                    // 7, finds the value's opening quote at 10, and takes indices 11 to 12, giving
                    // Hi.
                    value = stringsLine.substring(stringsLine.indexOf("\"", 2+key.length)+1, stringsLine.length-2).replace("\\\"", "\"").replace("\\n", "\n")

                    stringTable[key] = value
                }
                catch (e: Exception) {
                    Log.d( "Unexpected string in strings table")
                }
            }
        }
        // Marked available once the text is read, even if no line parsed.
        isLoaded = true
    }

    override fun isAvailable(): Boolean {
        return isLoaded
    }

    override fun stringForIdentifier(identifier: String): String? {
        return stringTable[identifier]
    }
}
