/*
 * Plays one book at a time by loading all its audio files into a single ExoPlayer as consecutive
 * items, and translates between one book-wide position in seconds and a file index plus a
 * millisecond offset. Playback always goes through play, pause and seek here, also when the media
 * session calls them through sessionPlayer. A player listener starts and stops a tick on the main
 * thread about once a second. Each tick adds real time and book time to the listening log, stores
 * progress and counts the sleep timer down, fading the volume and finally pausing. Compose state
 * fields expose the book, position, rate and timer to the UI.
 */
package de.jaltazo.ohrwerk.player

import android.content.Context
import android.content.ComponentName
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import de.jaltazo.ohrwerk.model.Book
import de.jaltazo.ohrwerk.model.ListeningLog
import de.jaltazo.ohrwerk.model.LockScreenButtons
import de.jaltazo.ohrwerk.model.Prefs
import de.jaltazo.ohrwerk.model.ProgressStore
import java.io.ByteArrayOutputStream

/** Spielt ein Buch (alle Dateien in einem ExoPlayer) und führt Fortschritt, Protokoll und Schlaf-Timer. */
class PlayerModel(
    private val context: Context,
    private val prefs: Prefs,
    private val progress: ProgressStore,
    private val log: ListeningLog,
) {
    var book by mutableStateOf<Book?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    /** Position im ganzen Buch in Sekunden; der Tick frischt sie jede Sekunde auf. */
    var currentTime by mutableStateOf(0.0)
        private set
    // Eigene Zustände: ein privater Setter von rate/sleepTimer hieße auf der JVM wie setRate/setSleepTimer.
    private var rateState by mutableStateOf(1.0f)
    val rate: Float get() = rateState
    private var timerState by mutableStateOf<SleepTimer?>(null)
    val sleepTimer: SleepTimer? get() = timerState
    /** Restzeit des Schlaf-Timers in echten Sekunden. */
    var sleepRemaining by mutableStateOf<Double?>(null)
        private set

    /** Index in book.chapters, in dem currentTime liegt. */
    val currentChapter: Int?
        get() = book?.chapters?.indexOfLast { it.start <= currentTime }?.takeIf { it >= 0 }

    /**
     * The same instance becomes the only audio processor of the sink built below, and
     * applySettings later changes its mode in place.
     */
    internal val mono = MonoProcessor().apply { mode = prefs.monoMode }

    /**
     * The renderers factory is subclassed only to supply an audio sink that carries mono; the
     * float-output and playback-params arguments are not used.
     */
    private val exo: ExoPlayer = ExoPlayer.Builder(context, object : DefaultRenderersFactory(context) {
        override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
            DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(mono)).build()
    }).build()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * update reposts this runnable itself while playing, so every call to update outside the tick
     * removes the pending one first to keep a single chain of ticks.
     */
    private val tick = Runnable { update() }
    /** elapsedRealtime des letzten Ticks bzw. der letzten Pause. */
    private var lastTick = 0L
    /**
     * Null after open, so the first play of a freshly opened book never rewinds.
     */
    private var pausedAt: Long? = null
    /** Buchsekunde, an der EndOfChapter anhält. */
    private var sleepEnd = 0.0

    /** Was MediaSession, Benachrichtigung und Sperrbildschirm steuern: ihre Tasten folgen prefs.lockScreenButtons. */
    val sessionPlayer: Player = object : ForwardingPlayer(exo) {
        // Play and pause from the lock screen and the notification go through this model, so the
        // rewind after a long pause and the service binding happen there as well.
        override fun play() = this@PlayerModel.play()
        override fun pause() = this@PlayerModel.pause()
        override fun seekBack() = back()
        override fun seekToPrevious() = back()
        override fun seekForward() = forward()
        override fun seekToNext() = forward()
        // Adds the four seek commands to whatever ExoPlayer reports, and isCommandAvailable reads
        // the same set so both answers agree.
        override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands().buildUpon()
            .addAll(Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD, Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_NEXT)
            .build()
        override fun isCommandAvailable(command: Int) = availableCommands.contains(command)

        // The choice between skipping and chapters is read from prefs on each press, so changing
        // the setting needs no new player.
        private fun back() = if (prefs.lockScreenButtons == LockScreenButtons.SKIP) skipBack() else previousChapter()
        private fun forward() = if (prefs.lockScreenButtons == LockScreenButtons.SKIP) skipForward() else nextChapter()
    }

    /** Die Tasten zurück/vor in Benachrichtigung und Sperrbildschirm: eigene Befehle, damit dort ihre Namen stehen. */
    private val backCommand = SessionCommand("de.jaltazo.ohrwerk.BACK", Bundle.EMPTY)
    private val forwardCommand = SessionCommand("de.jaltazo.ohrwerk.FORWARD", Bundle.EMPTY)

    /** Der Callback der Session in PlaybackService: gibt jedem Controller die beiden Tasten und führt sie aus. */
    val sessionCallback = object : MediaSession.Callback {
        // Every controller gets the default session commands plus the two custom ones.
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(
                MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().add(backCommand).add(forwardCommand).build(),
            ).build()

        override fun onCustomCommand(
            session: MediaSession, controller: MediaSession.ControllerInfo, customCommand: SessionCommand, args: Bundle,
        ): ListenableFuture<SessionResult> {
            // onConnect grants no other custom commands, so anything that is not backCommand is
            // taken as forward; both go through sessionPlayer, so the choice between skipping and
            // chapters applies here too.
            if (customCommand == backCommand) sessionPlayer.seekToPrevious() else sessionPlayer.seekToNext()
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    /** Bindet PlaybackService (Media3: der Service gibt seine Session in onGetSession heraus und hält sie dann). */
    private var controller: ListenableFuture<MediaController>? = null

    /** Set by PlaybackService while it runs. */
    var session: MediaSession? = null
        set(value) {
            // Calling applySettings here puts the custom buttons on the session as soon as the
            // service hands it over.
            field = value
            applySettings()
        }

    init {
        exo.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Repeated reports of the same state are ignored, so each listening session is
                // begun and ended only once.
                if (playWhenReady == isPlaying) return
                isPlaying = playWhenReady
                val now = SystemClock.elapsedRealtime()
                if (playWhenReady) {
                    // lastTick is the baseline from which update measures the first second.
                    lastTick = now
                    book?.let { log.begin(it.id, it.title) }
                    handler.postDelayed(tick, 1000)
                } else {
                    // Die angebrochene Sekunde noch zählen, dann Sitzung und Fortschritt abschließen.
                    handler.removeCallbacks(tick)
                    // Example: last tick at 10 000 ms, pause at 10 400 ms, rate 1.5 gives 0.4 real
                    // seconds and 0.6 book seconds.
                    log.add((now - lastTick) / 1000.0, (now - lastTick) / 1000.0 * rate)
                    log.end()
                    saveProgress()
                    pausedAt = now
                }
            }

            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Seeks and changes of file move the player between ticks, so the position is
                // refreshed here.
                currentTime = position()
                // Ein Teil endet: EndOfChapter gleich prüfen, nicht erst beim nächsten Tick.
                if (sleepTimer == SleepTimer.EndOfChapter && isPlaying) {
                    // The pending tick is removed before update runs, because update posts a new
                    // one.
                    handler.removeCallbacks(tick)
                    update()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState != Player.STATE_ENDED) return
                val b = book ?: return
                // Ende der letzten Datei: Buch als beendet markieren und anhalten.
                progress.update(b.id) { it.copy(finished = true, finishedAt = System.currentTimeMillis()) }
                pause()
            }
        })
    }

    /** Lädt das Buch pausiert an seiner gespeicherten Stelle mit seinem Tempo. */
    fun open(book: Book) {
        // close stops and clears any previous book before the new one is set.
        close()
        val saved = progress.progress(book.id)
        // A book with stored progress keeps its own rate; a book never played starts at
        // prefs.defaultRate.
        rateState = if (progress.has(book.id)) saved.rate else prefs.defaultRate
        this.book = book
        // The cover is compressed to JPEG at quality 85 for the session's artwork; every file
        // carries the same title, author and artwork.
        val art = book.cover?.let { cover -> ByteArrayOutputStream().also { cover.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray() }
        val metadata = MediaMetadata.Builder().setTitle(book.title).setArtist(book.author)
            .apply { art?.let { setArtworkData(it, MediaMetadata.PICTURE_TYPE_FRONT_COVER) } }.build()
        val items = book.files.map { MediaItem.Builder().setUri(Uri.fromFile(it)).setMediaId(it.path).setMediaMetadata(metadata).build() }
        // The saved book position chooses the starting file and the offset within it, as traced in
        // locate.
        val (index, offset) = locate(saved.position)
        exo.setMediaItems(items, index, offset)
        exo.setPlaybackSpeed(rate)
        exo.prepare()
        currentTime = saved.position
        pausedAt = null
        progress.setLastBook(book.id)
    }

    fun play() {
        if (book == null || isPlaying) return
        // A book that has ended starts again from the beginning.
        if (exo.playbackState == Player.STATE_ENDED) seek(0.0)
        // Nach mehr als einer Minute Pause die letzten Sekunden wiederholen.
        pausedAt?.let { if (SystemClock.elapsedRealtime() - it > 60_000) seek(currentTime - prefs.rewindAfterPause) }
        // A sleep fade may have left the volume lowered; playback always starts at full volume.
        exo.volume = 1f
        // The MediaController is built only on the first play; later plays reuse the same future.
        if (controller == null) {
            controller = MediaController.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java))).buildAsync()
        }
        exo.play()
    }

    /**
     * Only the player is paused here; logging and saving happen in the listener when playWhenReady
     * changes.
     */
    fun pause() = exo.pause()

    fun seek(seconds: Double) {
        val b = book ?: return
        // Targets out of range are clamped, so skipping past either end lands on 0 or on the
        // book's duration.
        val target = seconds.coerceIn(0.0, b.duration)
        val (index, offset) = locate(target)
        exo.seekTo(index, offset)
        currentTime = target
        // currentTime already holds the target, so chapterEnd gives the end of the chapter the
        // seek landed in.
        if (sleepTimer == SleepTimer.EndOfChapter) sleepEnd = chapterEnd()
    }

    fun skipBack() = seek(currentTime - prefs.skipBack)

    fun skipForward() = seek(currentTime + prefs.skipForward)

    fun setRate(rate: Float) {
        rateState = rate
        exo.setPlaybackSpeed(rate)
        // Saving at once stores the new rate with the book, even while it is paused.
        saveProgress()
    }

    /** Zum Anfang des Kapitels; in den ersten Sekunden eines Kapitels zum vorigen. */
    fun previousChapter() {
        val chapters = book?.chapters ?: return
        // Before the first chapter starts there is no current chapter, so this goes to the start
        // of the book.
        val i = currentChapter ?: return seek(0.0)
        // Example: chapter 2 starts at 600 s. At 602 s this goes to the start of chapter 1, at 610
        // s back to 600 s. In the first chapter it always goes to that chapter's start.
        seek(if (currentTime - chapters[i].start < 3 && i > 0) chapters[i - 1].start else chapters[i].start)
    }

    fun nextChapter() {
        val chapters = book?.chapters ?: return
        // With no current chapter the first chapter counts as next; on the last chapter getOrNull
        // gives null and nothing happens.
        chapters.getOrNull((currentChapter ?: -1) + 1)?.let { seek(it.start) }
    }

    fun setSleepTimer(timer: SleepTimer?) {
        timerState = timer
        // sleepEnd is recomputed for every timer, so EndOfChapter targets the chapter that is
        // playing when the timer is set.
        sleepEnd = chapterEnd()
        sleepRemaining = when (timer) {
            null -> null
            is SleepTimer.Minutes -> timer.minutes * 60.0
            // Book seconds become real seconds: 90 s left in the chapter at rate 1.5 shows 60 s.
            SleepTimer.EndOfChapter -> (sleepEnd - currentTime) / rate
        }
        // Setting or clearing a timer undoes any fade already under way.
        exo.volume = 1f
        if (isPlaying) {
            // While playing, update runs at once, so the new timer is shown and counted without
            // waiting for the next tick.
            handler.removeCallbacks(tick)
            update()
        }
    }

    fun close() {
        if (book == null) return
        // Pausing happens while book is still set; the timer is cleared before the items are
        // dropped.
        pause()
        setSleepTimer(null)
        exo.stop()
        exo.clearMediaItems()
        book = null
        currentTime = 0.0
    }

    fun applySettings() {
        mono.mode = prefs.monoMode
        // Benachrichtigung und Sperrbildschirm zeigen Sprungtasten oder Kapitel zurück/vor.
        val skip = prefs.lockScreenButtons == LockScreenButtons.SKIP
        // Without a session this does nothing. When skipping, the labels include the second counts
        // from prefs.
        session?.setMediaButtonPreferences(listOf(
            CommandButton.Builder(if (skip) CommandButton.ICON_SKIP_BACK else CommandButton.ICON_PREVIOUS)
                .setSessionCommand(backCommand).setSlots(CommandButton.SLOT_BACK)
                .setDisplayName(if (skip) "${prefs.skipBack} Sekunden zurück" else "Voriges Kapitel").build(),
            CommandButton.Builder(if (skip) CommandButton.ICON_SKIP_FORWARD else CommandButton.ICON_NEXT)
                .setSessionCommand(forwardCommand).setSlots(CommandButton.SLOT_FORWARD)
                .setDisplayName(if (skip) "${prefs.skipForward} Sekunden vor" else "Nächstes Kapitel").build(),
        ))
    }

    fun saveProgress() {
        val b = book ?: return
        // The position is read from the player only while it holds items; otherwise the last
        // currentTime is kept.
        if (exo.mediaItemCount > 0) currentTime = position()
        progress.update(b.id) { it.copy(position = currentTime, rate = rate, lastPlayed = System.currentTimeMillis()) }
    }

    /** Jede Sekunde beim Spielen: Position, Protokoll, Fortschritt und Schlaf-Timer. */
    private fun update() {
        val now = SystemClock.elapsedRealtime()
        // real is the wall time since the last tick or since playback started, about one second in
        // the normal case.
        val real = (now - lastTick) / 1000.0
        lastTick = now
        log.add(real, real * rate)
        saveProgress()
        val left = when (sleepTimer) {
            null -> null
            is SleepTimer.Minutes -> (sleepRemaining ?: 0.0) - real
            SleepTimer.EndOfChapter -> (sleepEnd - currentTime) / rate
        }
        sleepRemaining = left
        // Fades over the last 15 seconds: with 6 s left the volume is 0.4, and above 15 s it stays
        // at 1.
        if (left != null && prefs.sleepFade) exo.volume = (left / FADE_SECONDS).coerceIn(0.0, 1.0).toFloat()
        // The 0.05 s margin lets a tick that fires a little early still end the timer.
        if (left != null && left <= 0.05) {
            timerState = null
            sleepRemaining = null
            pause()
            return
        }
        if (isPlaying) {
            // In the last second the next tick is timed to expiry plus 1 ms: with 0.4 s left it
            // comes after 401 ms.
            handler.postDelayed(tick, if (left != null && left < 1) (left * 1000).toLong() + 1 else 1000)
        }
    }

    /** Buchsekunde → Datei und Versatz in Millisekunden. */
    private fun locate(seconds: Double): Pair<Int, Long> {
        val b = book ?: return 0 to 0L
        // Takes the last file that starts at or before the position, at least file 0. Example:
        // fileStarts 0, 1800, 3600 and 2000 s give file 1 at 200 000 ms.
        val index = b.fileStarts.indexOfLast { it <= seconds }.coerceAtLeast(0)
        return index to ((seconds - b.fileStarts[index]) * 1000).toLong()
    }

    private fun position(): Double {
        val b = book ?: return 0.0
        // Inverse of locate: start of the playing file plus the player's offset within that file.
        return (b.fileStarts.getOrNull(exo.currentMediaItemIndex) ?: 0.0) + exo.currentPosition / 1000.0
    }

    /** Ende des aktuellen Kapitels (Teils), ohne Kapitel das Ende des Buchs. */
    private fun chapterEnd(): Double {
        val b = book ?: return 0.0
        return currentChapter?.let { b.chapters[it].end } ?: b.duration
    }

    private companion object {
        /**
         * Length of the sleep fade in real seconds.
         */
        const val FADE_SECONDS = 15.0
    }
}
