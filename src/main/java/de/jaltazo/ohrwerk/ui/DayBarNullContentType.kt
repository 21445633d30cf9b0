package de.jaltazo.ohrwerk.ui

/** Default content type of the list: none. */
internal val DayBarNullContentType: (Any?) -> Any? = { null }
