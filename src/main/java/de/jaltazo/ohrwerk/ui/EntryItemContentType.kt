/*
 * Resolves an Entry's content type by list index, delegating to the supplied per-entry function.
 */
package de.jaltazo.ohrwerk.ui

internal class EntryItemContentType(
    private val contentType: (Entry?) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
