package de.jaltazo.ohrwerk.ui

/** Default content type of the book list: none. */
internal val BookListNullContentType: (Any?) -> Any? = { null }
