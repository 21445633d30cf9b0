/*
 * Maps a list index to the key computed for that item.
 */
package de.jaltazo.ohrwerk.ui

class DiscoverScreenItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any
{
    override operator fun invoke(index: Int) = key(items[index])
}
