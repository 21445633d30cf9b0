/*
 * Turns a per-job content-type function into an index-based lookup over a fixed job list, the
 * shape LazyColumn's indexed items call takes.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.DownloadJob

internal class DownloadItemContentType(
    private val contentType: (DownloadJob?) -> Any?,
    private val items: List<DownloadJob>,
) : (Int) -> Any? {
    /**
     * Looks up the job at the index and asks contentType for its type. The index must lie within
     * items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
