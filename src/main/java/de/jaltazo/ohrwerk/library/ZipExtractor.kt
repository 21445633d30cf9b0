/*
 * Unpacks every entry of a ZIP archive under a target folder, creating folders as needed and
 * streaming each file's bytes in 64 KiB chunks; the first entry whose resolved path leaves the
 * target stops the run with an IOException.
 */
package de.jaltazo.ohrwerk.library

import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/** Entpackt ein ZIP in einen Ordner; Einträge, die aus ihm hinausführen, werden abgelehnt. */
object ZipExtractor {

    @Throws(IOException::class)
    fun extract(zip: File, target: File) {
        target.mkdirs()
        val base = target.canonicalFile
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val file = File(target, entry.name)
                // Same idea as Library.childFile: the canonical path must stay inside target.
                if (!file.canonicalPath.startsWith(base.path + File.separator))
                    throw IOException("„${entry.name}“ liegt außerhalb des Ordners.")
                if (entry.isDirectory) file.mkdirs()
                else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { input.copyTo(it, 64 * 1024) }
                }
            }
        }
    }
}
