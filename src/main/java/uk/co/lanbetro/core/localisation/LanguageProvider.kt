package uk.co.lanbetro.core.localisation

interface LanguageProvider {
    fun isAvailable(): Boolean

    /** Null when this provider has no text for the identifier, so the next provider is asked. */
    fun stringForIdentifier(identifier: String): String?
}
