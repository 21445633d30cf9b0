/*
 * Checks the download worker end to end. A Hoerspielprojekt offer lands in the library with title,
 * author, files, playlist titles and cover. An Archive offer first fails against an empty server,
 * then succeeds on retry once the base URL points back at the StandIn server. idleUntil is the
 * shared wait loop for these tests and the Discover screen test.
 */
package de.jaltazo.ohrwerk.discover

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.StartupRule
import de.jaltazo.ohrwerk.model.DownloadQuality
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Der Worker lädt auf eigenen Fäden; der Hauptfaden nimmt seine Meldungen und das Neueinlesen an. */
fun idleUntil(done: () -> Boolean) {
    // Gives up after 30 s. Each pass runs main-looper tasks due within 10 ms, then sleeps 10 ms so
    // worker threads can advance.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Zeit abgelaufen" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val startup = StartupRule()

    /**
     * A getter, so each access reads the application of the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<OhrwerkApp>()

    @Before
    fun server() = StandIn.use()

    @Test
    fun downloadedPlayJoinsTheLibraryWithMetadataAndPlaylist() {
        val play = runBlocking { HoerspielprojektClient.all() }.first { it.title == "Funkstille" }
        app.downloader.start(HoerspielprojektClient.offer(play))
        idleUntil { app.library.books.isNotEmpty() }

        val book = app.library.books.single()
        assertEquals("Funkstille" to "Hoerspielprojekt.de", book.title to book.author)
        assertEquals(listOf("Funkstille_Folge_9.mp3", "Funkstille_Folge_10.mp3"), book.files.map { it.name })
        assertEquals(listOf("Teil 1", "Teil 2"), book.playlistTitles)
        assertTrue(File(book.location, "cover.jpg").length() > 0)
        // A successful download leaves no job behind.
        assertTrue(app.downloader.jobs.isEmpty())
    }

    @Test
    fun missingFileSetsTheErrorAndRetryRecovers() {
        val offer = runBlocking { ArchiveClient.offer("grimm_maerchen_stub_librivox", DownloadQuality.COMPACT) }
        // Ein Server ohne Inhalte antwortet auf jede Anfrage mit 404.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        System.setProperty("ohrwerk.baseUrl", "http://127.0.0.1:${empty.address.port}")
        app.downloader.start(offer)
        // Waits for the error rather than for the job to vanish, because the failed job stays
        // listed under its key.
        idleUntil { app.downloader.job(offer.key)?.error != null }
        assertEquals("„maerchen_01_grimm_64kb“ liegt bei der Quelle nicht mehr.", app.downloader.job(offer.key)!!.error)
        empty.stop(0)

        StandIn.use()
        // Retry takes the same job looked up by key. Now that the base URL points at StandIn
        // again, both files download and the book appears.
        app.downloader.retry(app.downloader.job(offer.key)!!)
        idleUntil { app.library.books.isNotEmpty() }
        val book = app.library.books.single()
        assertEquals("Ausgewählte Märchen" to "Brüder Grimm", book.title to book.author)
        assertEquals(listOf("maerchen_01_grimm_64kb.mp3", "maerchen_02_grimm_64kb.mp3"), book.files.map { it.name })
    }
}
