/*
 * Publishes the app-wide player as a media session, so playback can continue in the background
 * with a system notification. onCreate wraps the player held by the application in a session with
 * its callback and a tap target that opens the main activity. It then hands that session back to
 * the player object. onDestroy clears this reference before releasing the session. Every
 * controller receives the same session.
 */
package de.jaltazo.ohrwerk.player

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import de.jaltazo.ohrwerk.OhrwerkApp
import de.jaltazo.ohrwerk.R
import de.jaltazo.ohrwerk.ui.MainActivity

/**
 * Stellt den Player als MediaSession für Hintergrundwiedergabe und Benachrichtigung bereit.
 */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = (application as OhrwerkApp).player

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // "openPlayer" extra.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).putExtra("openPlayer", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notificationProvider = DefaultMediaNotificationProvider.Builder(this).build()
        notificationProvider.setSmallIcon(R.drawable.ic_notification)
        setMediaNotificationProvider(notificationProvider)

        session = MediaSession.Builder(this, player.sessionPlayer)
            .setCallback(player.sessionCallback)
            .setSessionActivity(openApp)
            .build()
        // The player object shares this session until onDestroy resets it.
        player.session = session
    }

    override fun onGetSession(
        controllerInfo: MediaSession.ControllerInfo,
    ): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // App aus den Recents weggewischt: Service beenden, wenn nichts mehr spielt.
        val player = session?.player
        // Stops when there is no session, playback is not set to proceed, or the playlist is
        // empty. Otherwise the service keeps playing.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        (application as OhrwerkApp).player.session = null
        // Released only after the shared reference is cleared.
        session?.release()
        session = null
        super.onDestroy()
    }
}
