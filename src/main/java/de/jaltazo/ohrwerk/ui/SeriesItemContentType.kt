/*
 * Turns a per-series content-type function into an index lookup over items, for lazy lists.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.ArdClient

internal class SeriesItemContentType(
    private val contentType: (ArdClient.Series) -> Any?,
    private val items: List<ArdClient.Series>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
