package de.jaltazo.ohrwerk.ui

/** Maps a list index to the key of the book ID at that index. */
internal fun BookListItemKey(key: (String) -> Any, items: List<String>): (Int) -> Any =
    { index -> key(items[index]) }
