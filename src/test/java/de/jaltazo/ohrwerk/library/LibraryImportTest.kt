/*
 * Imports audio picked through the system: single content URIs, a zip, and a document tree that
 * TreeProvider serves from a folder in the cache directory. Robolectric input-stream suppliers
 * registered per URI provide the file contents. The checks cover which books appear, how many
 * files each holds, skipping a repeated import, and the error pair built from refused inputs.
 */
package de.jaltazo.ohrwerk.library

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.test.core.app.ApplicationProvider
import de.jaltazo.ohrwerk.OhrwerkApp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryImportTest {
    private val app = ApplicationProvider.getApplicationContext<OhrwerkApp>()
    private val library = app.library

    @Test
    fun importsPickedFilesAndReportsRefusedOnes() {
        // Registers bytes for a content URI so the resolver returns them. Error messages name each
        // input by the URI's last segment.
        fun uri(name: String, bytes: ByteArray) = Uri.parse("content://picker/$name").also { uri ->
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        }
        // A zip with two WAV entries named .mp3, built with the zip helper from LibraryScanTest.
        val zipped = ByteArrayOutputStream().also { zip(it, "1.mp3", "2.mp3") }.toByteArray()
        val single = uri("Einzel.mp3", WAV)
        runBlocking {
            // Four inputs, two refused: an empty file and a .txt holding WAV data. The title
            // counts the failures, and the text lists each with its reason, separated by blank
            // lines.
            library.importUris(listOf(uri("Buch.zip", zipped), single, uri("leer.mp3", ByteArray(0)), uri("notiz.txt", WAV)))
            // Same name and size as before, so no second book appears.
            library.importUris(listOf(single)) // gleicher Name, gleiche Größe: schon da
        }
        // A zip's book id is its base name plus a slash, like a folder, while a single file keeps
        // its file name.
        assertEquals(setOf("Buch/", "Einzel.mp3"), library.books.map { it.id }.toSet())
        assertEquals(2, library.books.first { it.id == "Buch/" }.files.size)
        assertEquals("2 Importe fehlgeschlagen" to
                "leer.mp3: Die Datei ist leer.\n\nnotiz.txt: Kein unterstütztes Audioformat.", library.error)
    }

    @Test
    fun importsPickedFolder() {
        // base is shared through the companion object and must be set before the provider answers
        // any query.
        TreeProvider.base = File(app.cacheDir, "tree")
        File(TreeProvider.base, "Hörspiel/CD1/01.mp3").audio()
        File(TreeProvider.base, "Hörspiel/CD2/01.mp3").audio()
        // An empty folder, used to produce the no-audio error.
        File(TreeProvider.base, "Leer").mkdirs()
        Robolectric.setupContentProvider(TreeProvider::class.java, "tree")
        // Dateiinhalte über den Resolver; ParcelFileDescriptor braucht unter der JVM --add-opens.
        val tree = DocumentsContract.buildTreeDocumentUri("tree", "Hörspiel")
        // Each file's document URI is the tree URI plus its path relative to base, which is also
        // the document id TreeProvider reports.
        for (f in TreeProvider.base.walk().filter { it.isFile }) shadowOf(app.contentResolver).registerInputStreamSupplier(
            DocumentsContract.buildDocumentUriUsingTree(tree, f.relativeTo(TreeProvider.base).path)) { f.inputStream() }
        runBlocking {
            library.importTree(tree)
            library.importTree(DocumentsContract.buildTreeDocumentUri("tree", "Leer"))
        }
        // The files from CD1 and CD2 join one book, Hörspiel/, with two files; the empty folder
        // adds none.
        assertEquals(listOf("Hörspiel/"), library.books.map { it.id })
        assertEquals(2, library.books[0].files.size)
        assertEquals("Import fehlgeschlagen" to "Leer: Keine Audiodateien gefunden.", library.error)
    }
}

/** Der System-Ordnerauswahl nachgebildet: Dokument-IDs sind Pfade unter [base]. */
class TreeProvider : ContentProvider() {
    companion object { lateinit var base: File }

    override fun onCreate() = true

    /**
     * A URI ending in children lists the folder's entries as ids prefixed with the parent id;
     * otherwise the row is the document itself. Only the id, name and MIME columns are filled, the
     * rest stay null.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val id = DocumentsContract.getDocumentId(uri)
            val ids = if (uri.lastPathSegment == "children") File(base, id).list()!!.map { "$id/$it" } else listOf(id)
            for (doc in ids) addRow(projection!!.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> doc
                    Document.COLUMN_DISPLAY_NAME -> File(doc).name
                    // Folders report MIME_TYPE_DIR so the import descends into them; every file
                    // claims audio/mpeg whatever its content.
                    Document.COLUMN_MIME_TYPE -> if (File(base, doc).isDirectory) Document.MIME_TYPE_DIR else "audio/mpeg"
                    else -> null
                }
            })
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
