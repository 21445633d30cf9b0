package de.jaltazo.ohrwerk.ui

class ArdSeriesItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie inside items, otherwise items[index] throws before key is called.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
