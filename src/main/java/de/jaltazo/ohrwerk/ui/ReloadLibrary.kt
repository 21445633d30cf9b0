/*
 * Suspending callable that only forwards to library.reload, so it must be invoked from a
 * coroutine.
 */
package de.jaltazo.ohrwerk.ui

import de.jaltazo.ohrwerk.library.Library

internal class ReloadLibrary(private val library: Library) {
    suspend operator fun invoke() {
        library.reload()
    }
}
