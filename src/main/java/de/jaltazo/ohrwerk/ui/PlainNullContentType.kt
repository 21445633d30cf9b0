package de.jaltazo.ohrwerk.ui

object PlainNullContentType : (Any?) -> Void? {
    /**
     * Returns null for every item and ignores the argument.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
