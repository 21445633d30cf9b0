/*
 * Lets a lazy list ask for keys by index as key(items[index]), so index must lie within items.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.ArdClient

internal class SeriesItemKey(
    private val key: (ArdClient.Series) -> Any,
    private val items: List<ArdClient.Series>,
) : (Int) -> Any {
    /**
     * Same index-to-key mapping as DownloadItemKey, for series.
     */
    override fun invoke(index: Int) = key(items[index])
}
