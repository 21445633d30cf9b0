package de.jaltazo.ohrwerk.ui

import android.net.Uri
import de.jaltazo.ohrwerk.library.Library
import kotlinx.coroutines.CoroutineScope

// Coroutine block that imports the picked files into the library.
internal class ImportUrisAction(private val library: Library, private val uris: List<Uri>) { val block: suspend CoroutineScope.() -> Unit = { library.importUris(uris) } }
