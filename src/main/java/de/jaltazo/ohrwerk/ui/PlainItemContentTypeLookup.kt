/*
 * Works on untyped lists, because both items and contentType accept Any?, so any element list
 * fits.
 */
package de.jaltazo.ohrwerk.ui

/**
 * Maps an index to its item's content type; out-of-range indexes throw.
 */
internal class PlainItemContentTypeLookup(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : (Int) -> Any? {
    override operator fun invoke(it: Int): Any? = contentType(items[it])
}
