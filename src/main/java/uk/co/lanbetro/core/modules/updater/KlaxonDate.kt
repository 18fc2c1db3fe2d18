package uk.co.lanbetro.core.modules.updater

/**
 * Marks a Date property read from a "yyyy-MM-dd HH:mm:ss" string. FIELD target, because Klaxon
 * looks field converters up on the backing field.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class KlaxonDate
