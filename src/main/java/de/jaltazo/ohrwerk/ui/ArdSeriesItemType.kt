/*
 * Maps an index to the content type of that item.
 */
package de.jaltazo.ohrwerk.ui

class ArdSeriesItemType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
