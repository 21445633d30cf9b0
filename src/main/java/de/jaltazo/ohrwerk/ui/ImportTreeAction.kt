package de.jaltazo.ohrwerk.ui

import android.net.Uri
import de.jaltazo.ohrwerk.library.Library
import kotlinx.coroutines.CoroutineScope

// Coroutine block that imports the picked folder into the library.
internal class ImportTreeAction(private val library: Library, private val uri: Uri) { val block: suspend CoroutineScope.() -> Unit = { library.importTree(uri) } }
