/*
 * Builds a library folder holding a loose file, a folder with playlist, metadata XML and cover, a
 * disc folder with bitrate variants, a folder with an m4b, and a zip. It then reloads and checks
 * how the scan groups these into books. A second test checks that a zip entry pointing outside the
 * library root is refused. WAV, audio and zip are shared helpers that the import test uses too.
 */
package de.jaltazo.ohrwerk.library

import android.media.MediaMetadataRetriever.METADATA_KEY_TITLE
import androidx.test.core.app.ApplicationProvider
import de.jaltazo.ohrwerk.OhrwerkApp
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Eine Sekunde Stille, 8 kHz mono 16 bit. */
val WAV: ByteArray = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN).apply {
    // The RIFF size is 36 plus the data length, i.e. the file size minus the first 8 bytes; the
    // buffer's little-endian order matches the WAV layout.
    put("RIFF".toByteArray()).putInt(36 + 16000).put("WAVEfmt ".toByteArray()).putInt(16)
    putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
    put("data".toByteArray()).putInt(16000)
}.array()

/**
 * Creates missing parent folders, writes the WAV bytes and returns the file for chaining.
 */
fun File.audio() = apply { parentFile!!.mkdirs(); writeBytes(WAV) }

/**
 * Every entry gets the same WAV bytes, and entry names are used as given, ../ paths included.
 */
fun zip(out: OutputStream, vararg entries: String) = ZipOutputStream(out).use { z ->
    for (e in entries) { z.putNextEntry(ZipEntry(e)); z.write(WAV); z.closeEntry() }
}

@RunWith(RobolectricTestRunner::class)
class LibraryScanTest {
    private val library = ApplicationProvider.getApplicationContext<OhrwerkApp>().library
    /**
     * Paths are relative to library.root; parent folders are created, the file itself is not.
     */
    private fun file(path: String) = File(library.root, path).apply { parentFile!!.mkdirs() }

    @Test
    fun scanJoinsPartsDiscsVariantsAndZips() {
        // Registers a title tag for this absolute path, so reading the metadata during the scan
        // returns it.
        ShadowMediaMetadataRetriever.addMetadata(file("Lose.mp3").audio().absolutePath, METADATA_KEY_TITLE, "Einzelstück")
        for (n in listOf("Teil 1", "Teil 2", "Teil 10", "Zugabe+Bonus Teil")) file("Reise/$n.mp3").audio()
        // The playlist starts with a byte order mark, then an EXTINF title, a quoted
        // percent-encoded name and a URL with a query. The expected chapters show both entries
        // resolve to local files, listed first in playlist order, with the remaining files after
        // them by number.
        file("Reise/liste.m3u8").writeText("\uFEFF#EXTM3U\n#EXTINF:60,Zweiter Teil\n\"Teil%202.mp3\"\n" +
                "https://example.org/reise/Zugabe+Bonus%20Teil.mp3?dl=1\n")
        file("Reise/reise_meta.xml").writeText("<metadata><title>Die Reise &amp; mehr</title><creator>Anna</creator></metadata>")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file("Reise/cover.png"))
        // 02 exists in two bitrate variants; the expected files keep only the _128kb one.
        for (p in listOf("CD1/01.mp3", "CD1/02_64kb.mp3", "CD1/02_128kb.mp3", "CD2/01.mp3")) file("Serie/$p").audio()
        file("Ganz/01.mp3").audio()
        // With an m4b beside an mp3, the book becomes the m4b file itself, id Ganz/ganz.m4b.
        file("Ganz/ganz.m4b").audio()
        zip(file("Paket.zip").outputStream(), "Paket/a.mp3", "Paket/b.mp3")

        runBlocking { library.reload() }

        val books = library.books.associateBy { it.id }
        assertEquals(setOf("Lose.mp3", "Reise/", "Serie/", "Ganz/ganz.m4b", "Paket/"), books.keys)
        assertEquals("Einzelstück", books.getValue("Lose.mp3").title)
        val reise = books.getValue("Reise/")
        assertEquals("Die Reise & mehr" to "Anna", reise.title to reise.author)
        assertEquals(listOf("Zweiter Teil", "Zugabe+Bonus Teil", "Teil 1", "Teil 10"), reise.chapters.map { it.title })
        assertNotNull(reise.cover)
        assertEquals(listOf("CD1/01.mp3", "CD1/02_128kb.mp3", "CD2/01.mp3"),
            books.getValue("Serie/").files.map { it.relativeTo(File(library.root, "Serie")).invariantSeparatorsPath })
        assertEquals(2, books.getValue("Paket/").files.size)
        // After unpacking into Paket/, the zip itself is removed.
        assertFalse(file("Paket.zip").exists())
    }

    @Test
    fun zipEntryOutsideTheTargetIsRefused() {
        // The entry path climbs two levels above the folder holding the zip.
        zip(file("Böse.zip").outputStream(), "../../boese.mp3")
        runBlocking { library.reload() }
        // error.first is the message title. Nothing is written, and no book is added.
        assertEquals("Entpacken fehlgeschlagen", library.error?.first)
        assertFalse(file("boese.mp3").exists())
        assertEquals(emptyList<Any>(), library.books)
    }
}
