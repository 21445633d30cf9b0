/*
 * Accepts any series, even null, and always returns null.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.discover.ArdClient

// Standardwert fuer contentType: kein Typ
internal object SeriesNullContentType : (ArdClient.Series?) -> Any? {
    override fun invoke(item: ArdClient.Series?) = null
}
