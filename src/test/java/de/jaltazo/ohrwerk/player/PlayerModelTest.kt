/*
 * Exercises the shared player model without a UI: playing across parts, skipping, per-book rates,
 * rewind after a pause, the sleep timer, the session notification and the mono processor. Books
 * come from book as three generated WAV parts, whose durations are registered with Robolectric's
 * metadata shadow so loading needs no decoding. Time moves only when the main looper is idled.
 * idle jumps whole seconds, while playUntil steps in 10 ms slices with a short real sleep so
 * playback threads can advance.
 */
package de.jaltazo.ohrwerk.player

import android.app.Notification
import android.app.NotificationManager
import android.media.MediaMetadataRetriever
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.StartupRule
import de.jaltazo.ohrwerk.library.BookLoader
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.LockScreenButtons
import de.jaltazo.ohrwerk.model.MonoMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Writes a 16-bit stereo WAV at 8 kHz and its duration tag. */
fun wav(file: File, seconds: Int): File {
    // n counts frames, 8000 per second, each two 16-bit samples or 4 bytes; 3 s gives 24000
    // frames, 96000 data bytes and 96044 bytes with the 44-byte header.
    val n = seconds * 8000
    val b = ByteBuffer.allocate(44 + n * 4).order(ByteOrder.LITTLE_ENDIAN)
    // RIFF size is 36 + data, then a 16-byte fmt chunk: PCM format 1, 2 channels, 8000 Hz, 32000
    // bytes per second (8000 × 4), block align 4, 16 bits.
    b.put("RIFF".toByteArray()).putInt(36 + n * 4).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2)
        .putInt(8000).putInt(32000).putShort(4).putShort(16).put("data".toByteArray()).putInt(n * 4)
    repeat(n) { b.putShort(1000).putShort(1000) }
    file.writeBytes(b.array())
    // Robolectric's retriever does not read the file, so the duration in milliseconds is
    // registered under its path for the loader to find.
    ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
    return file
}

/** A folder of three parts, loaded as the library does: one chapter per part. */
fun book(app: OhrwerkApp, name: String, seconds: Int = 3): Book {
    val dir = File(app.filesDir, name).apply { mkdirs() }
    // Each part lasts seconds, so the default book runs 9 s and a book of 300 s parts runs 900 s.
    return BookLoader.loadFolder("${dir.path}/", dir, (1..3).map { wav(File(dir, "Teil $it.wav"), seconds) }, listOf(null, null, null))
}

@RunWith(RobolectricTestRunner::class)
class PlayerModelTest {
    @get:Rule
    val startup = StartupRule()
    private val app = RuntimeEnvironment.getApplication() as OhrwerkApp
    private val player = app.player
    private val looper = shadowOf(Looper.getMainLooper())

    // Compose, started by an earlier test in this JVM, asks for a frame on each state write; Robolectric's
    // unpaused Choreographer would then move the clock 15 ms each time.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    private fun idle(seconds: Long) = looper.idleFor(Duration.ofSeconds(seconds))

    /**
     * At most 5000 slices of 10 ms, about 50 s of looper time, then the test fails with the
     * position reached.
     */
    private fun playUntil(done: () -> Boolean) {
        repeat(5000) {
            if (done()) return
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
        fail("timed out at ${player.currentTime}")
    }

    @Test
    fun playsAcrossPartsAndMarksTheBookFinishedAtTheEnd() {
        val b = book(app, "Buch")
        player.open(b)
        player.play()
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        playUntil { player.currentTime > 0 }
        // With 3 s parts, 4.0 lies 1 s into the second part, so chapter and media item index are
        // both 1.
        player.seek(4.0)
        assertEquals(1, player.currentChapter)
        assertEquals(1, player.sessionPlayer.currentMediaItemIndex)
        playUntil { !player.isPlaying }
        val saved = app.progress.progress(b.id)
        assertTrue(saved.finished)
        assertNotNull(saved.finishedAt)
        assertEquals(9.0, saved.position, 0.1)
    }

    @Test
    fun skipsBySettingsAndResumesWithTheBooksRate() {
        val a = book(app, "A")
        val other = book(app, "B")
        app.prefs.skipForward = 4
        app.prefs.skipBack = 1
        app.prefs.defaultRate = 1.2f
        player.open(a)
        assertEquals(1.2f, player.rate)
        player.seek(1.0)
        player.skipForward()
        player.skipBack()
        assertEquals(4.0, player.currentTime, 0.01)
        player.setRate(1.5f)
        // The other book has no rate of its own and gets defaultRate 1.2; reopening a restores the
        // 1.5 set on it, along with its 4.0 position.
        player.open(other)
        assertEquals(1.2f, player.rate)
        player.close()
        player.open(a)
        player.saveProgress() // position read back from the player: second part, 1 s in
        assertEquals(4.0, player.currentTime, 0.01)
        assertEquals(1.5f, player.rate)
        assertEquals(a.id, app.progress.lastBookId)
    }

    @Test
    fun rewindsOnlyAfterAPauseLongerThanAMinuteAndLogsTheSession() {
        app.prefs.rewindAfterPause = 3
        player.open(book(app, "Lang", 300))
        player.seek(5.0)
        player.setRate(2f)
        player.play()
        idle(12)
        player.pause()
        val session = app.log.sessions.single()
        assertEquals(12.0, session.seconds, 0.01)
        // Twelve seconds of wall time at rate 2 cover 24 s of the book.
        assertEquals(24.0, session.bookSeconds, 0.01)
        val at = player.currentTime
        // A 30 s pause is under a minute, so playing resumes in place; the 61 s pause below
        // rewinds by rewindAfterPause, 3 s.
        idle(30)
        player.play()
        assertEquals(at, player.currentTime, 0.01)
        player.pause()
        val later = player.currentTime // playback moves on while the thread renders, even between two calls
        idle(61)
        player.play()
        assertEquals(later - 3, player.currentTime, 0.01)
    }

    @Test
    fun sleepTimerPausesAtTheChapterEndOrFadesOutAfterMinutes() {
        val b = book(app, "Lang", 300)
        player.open(b)
        player.seek(298.5)
        player.setSleepTimer(SleepTimer.EndOfChapter)
        // The first part ends at 300, so 1.5 s remain to the chapter end.
        assertEquals(1.5, player.sleepRemaining!!, 0.01)
        player.play()
        playUntil { !player.isPlaying }
        // Robolectric renders far faster than real time (hence the long parts): the pause comes at the part's end or a little after.
        assertTrue(player.currentTime >= 300.0)
        assertNull(player.sleepTimer)
        // The book runs 900 s, so pausing at the first part's end does not finish it.
        assertFalse(app.progress.progress(b.id).finished)
        player.seek(0.0)
        player.play()
        player.setSleepTimer(SleepTimer.Minutes(1))
        idle(50)
        // At 50 of 60 s, 10 s remain and the volume is 10/15, about 0.67, so the fade covers the
        // last 15 s; playing after the timer ran out restores full volume.
        assertEquals(10.0, player.sleepRemaining!!, 0.01)
        assertEquals(10 / 15f, player.sessionPlayer.volume, 0.01f)
        idle(11)
        assertFalse(player.isPlaying)
        assertNull(player.sleepTimer)
        player.play()
        assertEquals(1f, player.sessionPlayer.volume)
    }

    @Test
    fun sessionButtonsFollowTheLockScreenSetting() {
        val service = startup.playback
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun buttons() = notifications.allNotifications.single().actions.map { it.title.toString() }
        app.prefs.skipForward = 1
        player.applySettings()
        player.open(book(app, "Buch", 300))
        player.play()
        playUntil { notifications.allNotifications.isNotEmpty() }
        // skipForward 1 names the forward button; the back button shows 15 s, as skipBack was not
        // set here.
        assertEquals(listOf("15 Sekunden zurück", "Pause", "1 Sekunden vor"), buttons())
        val shown = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Buch", shown.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shadowOf(shown.contentIntent).savedIntent.getBooleanExtra("openPlayer", false))
        player.pause()
        idle(600) // Media3 keeps a paused session in the foreground for its timeout, ten minutes
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        player.seek(1.0)
        // The notification's forward button goes to the service as its custom command.
        service.withIntent(shadowOf(notifications.allNotifications.single().actions[2].actionIntent).savedIntent).startCommand(0, 1)
        looper.idle()
        assertEquals(2.0, player.currentTime, 0.01)
        app.prefs.lockScreenButtons = LockScreenButtons.CHAPTERS
        player.applySettings()
        looper.idle()
        assertEquals(listOf("Voriges Kapitel", "Play", "Nächstes Kapitel"), buttons())
        // With chapter buttons, the session's seek forward goes to the next chapter's start at 300
        // s, and seek to previous goes back to 0.
        player.sessionPlayer.seekForward()
        assertEquals(300.0, player.currentTime, 0.01)
        player.sessionPlayer.seekToPrevious()
        assertEquals(0.0, player.currentTime, 0.01)
        service.get().onTaskRemoved(null)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun monoProcessorCopiesOneSidedAudioAveragesInMonoAndPassesStereo() {
        fun output(mode: MonoMode): ShortArray {
            val p = MonoProcessor().apply { this.mode = mode }
            // 8 kHz stereo 16-bit PCM; flush makes the configured format active before input is
            // queued.
            p.configure(AudioProcessor.AudioFormat(8000, 2, C.ENCODING_PCM_16BIT))
            p.flush()
            lateinit var out: ByteBuffer
            // The first buffer blends into the new matrix; the second shows it.
            repeat(2) {
                val input = ByteBuffer.allocateDirect(400).order(ByteOrder.nativeOrder())
                // 100 frames with 1000 on the left and 0 on the right: one-sided audio.
                repeat(100) { input.putShort(1000).putShort(0) }
                input.flip()
                p.queueInput(input)
                out = p.output
            }
            return ShortArray(2).also { out.order(ByteOrder.nativeOrder()).asShortBuffer().get(it) }
        }
        // AUTOMATIC copies the lone channel to both, MONO averages (1000 + 0) / 2 = 500 into both,
        // and STEREO leaves the frame as it is.
        assertEquals(listOf<Short>(1000, 1000), output(MonoMode.AUTOMATIC).toList())
        assertEquals(listOf<Short>(500, 500), output(MonoMode.MONO).toList())
        assertEquals(listOf<Short>(1000, 0), output(MonoMode.STEREO).toList())
    }
}
