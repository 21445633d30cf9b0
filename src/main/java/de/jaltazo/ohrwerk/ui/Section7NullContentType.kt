package de.jaltazo.ohrwerk.ui

/** Default content type of the list: none. */
internal val Section7NullContentType: (Any?) -> Any? = { null }
