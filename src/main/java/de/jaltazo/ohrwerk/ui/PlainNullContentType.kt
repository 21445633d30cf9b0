/*
 * Content-type function with no type; its Nothing? result allows only null.
 */
package de.jaltazo.ohrwerk.ui

object PlainNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item and ignores the argument.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
