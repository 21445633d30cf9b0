/*
 * Adapts a key function taking index and chapter into a key lookup by index.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.model.Chapter

internal class ChapterKey(
    private val key: (Int, Chapter) -> Any,
    private val items: List<Chapter>,
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
