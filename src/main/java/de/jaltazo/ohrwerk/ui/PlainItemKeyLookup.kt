package de.jaltazo.ohrwerk.ui

/**
 * Maps an index to its item's key; out-of-range indexes throw.
 */
internal class PlainItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(it: Int): Any? = key(items[it])
}
