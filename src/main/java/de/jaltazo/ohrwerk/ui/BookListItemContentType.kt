package de.jaltazo.ohrwerk.ui

/** Maps a list index to the content type of the book ID at that index. */
internal fun BookListItemContentType(contentType: (String) -> Any?, items: List<String>): (Int) -> Any? =
    { index -> contentType(items[index]) }
