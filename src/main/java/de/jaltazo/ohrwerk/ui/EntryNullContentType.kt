/*
 * Returns null for every entry, whatever its value, including null.
 */
package de.jaltazo.ohrwerk.ui

// Standardwert fuer contentType: kein Typ
internal object EntryNullContentType : (Entry?) -> Any? {
    override fun invoke(entry: Entry?) = null
}
