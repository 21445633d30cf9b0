/*
 * Runs the ARD, Hoerspielprojekt and Archive clients against a local HTTP server that StandIn
 * starts once per JVM. ohrwerk.baseUrl points at that server, and a validated internet network is
 * set up in Robolectric. Each test checks the clients' parsing and filtering of the server's fixed
 * answers: ARD search and series details, Hoerspielprojekt grouping and title search, the Archive
 * language filter and query cleaning, and file choice by download quality.
 */
package de.jaltazo.ohrwerk.discover

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import de.jaltazo.ohrwerk.model.DownloadQuality
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** stubs/StandInServer.java als eigener Prozess, einmal je Test-JVM; Http geht über ohrwerk.baseUrl dorthin. */
object StandIn {
    /**
     * Lazy: the first access starts the server and blocks until it prints a line, which becomes
     * the base URL; later accesses reuse it.
     */
    val url: String by lazy {
        // Uses the same Java that runs the tests, which can launch a single source file directly.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/StandInServer.java", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Nothing else stops the server, so it is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine()
    }

    /** Dazu ein Netz wie beim Telefon im WLAN, sonst wartet der WorkManager auf Verbindung. */
    fun use() {
        // System properties outlive a test, so each test sets this again. DownloadTest changes it
        // mid-test and calls use to switch back.
        System.setProperty("ohrwerk.baseUrl", url)
        val net = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, caps)
    }
}

@RunWith(RobolectricTestRunner::class)
class DiscoverClientsTest {
    @Before
    fun server() = StandIn.use()

    @Test
    fun ardSearchKeepsRadioPlaysAndOnlyDownloadableEpisodes() = runBlocking {
        // onlyRadioPlays narrows both the series and the episode lists.
        val plays = ArdClient.search("Lübeck", onlyRadioPlays = true)
        assertEquals(listOf("Nachtzug nach Lübeck"), plays.series.map { it.title })
        // „Ankunft“ gibt der Sender nicht zum Download frei.
        assertEquals(listOf("Abfahrt", "Halt in Hamburg"), plays.episodes.map { it.title })
        assertEquals("https://api.ardaudiothek.de/audio/stub-ep-1.mp3", plays.episodes[0].audio)
        assertEquals("https://api.ardaudiothek.de/image/stub-ep-1?w=1000", plays.episodes[0].cover)

        val all = ArdClient.search("Lübeck", onlyRadioPlays = false)
        // Without the filter a third episode joins, while the episode not released for download
        // stays out of both searches.
        assertEquals(listOf("Abfahrt", "Halt in Hamburg", "Backstein in Lübeck"), all.episodes.map { it.title })
    }

    @Test
    fun seriesDetailsGiveTheWholeSeriesOldestFirst() = runBlocking {
        // An empty query yields exactly one series here; single() throws on any other count.
        val series = ArdClient.search("", onlyRadioPlays = true).series.single()
        val details = ArdClient.details(series)
        assertEquals("Ein Krimi in drei Folgen.", details.summary)
        // Halt in Hamburg comes first here although search listed it second, so details orders
        // episodes itself.
        assertEquals(listOf("Halt in Hamburg", "Abfahrt"), details.episodes.map { it.title })

        val offer = ArdClient.offer(details, details.episodes)
        assertEquals("ardset-stub-ps-1-2", offer.key)
        // Abfahrt gets number 1 although details listed it second, so offer numbers episodes in
        // its own order; cover.jpg comes last.
        assertEquals(listOf("1 Abfahrt.mp3", "2 Halt in Hamburg.mp3", "cover.jpg"), offer.files.map { it.target })
        assertEquals("1 Std.", offer.duration)
    }

    @Test
    fun hoerspielprojektGroupsPartsIntoPlaysAndSearchesTitles() = runBlocking {
        val plays = HoerspielprojektClient.all()
        assertEquals(listOf("Der Leuchtturm", "Funkstille", "Nebelnacht"), plays.map { it.title })
        // Folge_9 before Folge_10 shows numeric rather than text ordering of parts.
        assertEquals(listOf("Funkstille_Folge_9.mp3", "Funkstille_Folge_10.mp3"), plays[1].parts.map { it.name })
        assertEquals(4.0, plays[1].seconds, 0.01)

        // Search trims, ignores case and extra spaces, and needs every word: "der nebel" finds
        // nothing because no title contains both words.
        assertEquals(listOf("Der Leuchtturm"), HoerspielprojektClient.search(" leucht  DER ", plays).map { it.title })
        assertEquals(emptyList<String>(), HoerspielprojektClient.search("der nebel", plays).map { it.title })
        // The two audio parts carry titles; the last file has none.
        assertEquals(listOf("Teil 1", "Teil 2", null), HoerspielprojektClient.offer(plays[0]).files.map { it.title })
    }

    @Test
    fun archiveSearchFiltersByLanguageAndCleansTheWords() = runBlocking {
        val german = ArchiveClient.search("", ArchiveClient.Source.LIBRIVOX, germanOnly = true)
        // germanOnly keeps only the German item. Without it, both items come back in the server's
        // order.
        assertEquals(listOf("grimm_maerchen_stub_librivox"), german.map { it.id })
        val all = ArchiveClient.search("", ArchiveClient.Source.LIBRIVOX, germanOnly = false)
        assertEquals(listOf("sherlock_stub_librivox", "grimm_maerchen_stub_librivox"), all.map { it.id })
        // Lucene-Zeichen werden zu Leerzeichen, statt die Anfrage zu zerbrechen.
        val words = ArchiveClient.search("\"Grimm\" (Märchen!)", ArchiveClient.Source.LIBRIVOX, germanOnly = true)
        assertEquals(listOf("Brüder Grimm"), words.map { it.creator })
        // A source with no match returns an empty list instead of failing.
        assertEquals(emptyList<String>(), ArchiveClient.search("Grimm", ArchiveClient.Source.OLD_TIME_RADIO, false))
    }

    @Test
    fun offerChoosesTheFilesByQuality() = runBlocking {
        val compact = ArchiveClient.offer("otr_night_watch_stub", DownloadQuality.COMPACT)
        // COMPACT picks the _64kb variants.
        assertEquals(listOf("night_watch_e01_64kb.mp3", "night_watch_e02_64kb.mp3", "cover.jpg"), compact.files.map { it.target })
        assertEquals(listOf(32044L, 32044L), compact.files.take(2).map { it.size })
        assertEquals("Creative Commons BY-NC-SA", compact.license)
        // Die Hörprobe ist keine bessere Fassung.
        val best = ArchiveClient.offer("otr_night_watch_stub", DownloadQuality.BEST)
        // BEST takes the files without the _64kb suffix.
        assertEquals(listOf("night_watch_e01.mp3", "night_watch_e02.mp3", "cover.jpg"), best.files.map { it.target })

        val book = ArchiveClient.offer("grimm_maerchen_stub_librivox", DownloadQuality.BEST)
        // The description keeps a blank line between paragraphs and a single line break inside the
        // second.
        assertEquals("Zwei Märchen.\n\nGelesen von Freiwilligen,\nLibriVox & Freunde.", book.description)
        assertEquals("Gemeinfrei (Public Domain)", book.license)
        assertEquals("https://archive.org/download/grimm_maerchen_stub_librivox/maerchen_cover.jpg", book.files.last().url)
        assertEquals(true, book.hasOwnMetadata)
    }
}
