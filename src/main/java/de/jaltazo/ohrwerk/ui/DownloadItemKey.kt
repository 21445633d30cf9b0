/*
 * Turns a per-job key function into an index-based lookup over a fixed job list, which is captured
 * once at construction.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.DownloadJob

internal class DownloadItemKey(
    private val key: (DownloadJob) -> Any,
    private val items: List<DownloadJob>,
) : (Int) -> Any {
    /**
     * Maps a list index to the key of the job at that index. The index must lie within items, or
     * the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
