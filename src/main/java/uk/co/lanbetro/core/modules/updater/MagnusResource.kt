/*
 * Holds one remote resource's metadata: modification date, id, URL, title, summary, type, tags and
 * an optional category.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusResource @JvmOverloads constructor(
    @KlaxonDate val modified: Date,
    val id: String,
    val url: String,
    val title: String,
    val summary: String,
    val type: String,
    val tags: List<String>,
    val category: String? = null
)
