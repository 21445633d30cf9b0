package de.jaltazo.ohrwerk.ui

// Standardwert fuer contentType: kein Typ
internal object NullKey : (Entry?) -> Any? {
    override fun invoke(entry: Entry?) = null
}
