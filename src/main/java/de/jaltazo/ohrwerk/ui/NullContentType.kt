/*
 * Content type function that gives null for every item, whatever it is.
 */
package de.jaltazo.ohrwerk.ui

internal object NullContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
