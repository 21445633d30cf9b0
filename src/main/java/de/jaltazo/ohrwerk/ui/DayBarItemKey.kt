package de.jaltazo.ohrwerk.ui

/** Maps a list index to the key of the item at that index. */
internal fun <T> DayBarItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
