package de.jaltazo.ohrwerk.ui

/** Maps a list index to the content type of the item at that index. */
internal fun <T> DayBarItemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
