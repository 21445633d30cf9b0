/*
 * Holds one multi-file download as an immutable value; the byte total and completion are derived
 * from items and the done set.
 */
package de.jaltazo.ohrwerk.discover

import java.util.UUID

/** A download request. */
data class DownloadJob(
    val id: String = UUID.randomUUID().toString(),
    val key: String,
    val title: String,
    val cover: String?,
    val items: List<Item>,
    val done: Set<String> = emptySet(),
    val error: String? = null,
) {
    val bytes: Long get() = items.sumOf { it.size }
    /**
     * With no items and nothing done, this reports complete, since 0 == 0.
     */
    val isComplete: Boolean get() = done.size == items.size

    data class Item(
        val url: String,
        val target: String,
        val size: Long,
    )
}
