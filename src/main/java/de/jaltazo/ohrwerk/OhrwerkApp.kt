/*
 * Creates the app's shared objects once when the process starts and keeps them for the rest of the
 * app. onCreate builds prefs, progress and log before the player, which takes all three, and saves
 * player progress and the log each time the whole process leaves the foreground.
 */
package de.jaltazo.ohrwerk

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import de.jaltazo.ohrwerk.discover.Downloader
import de.jaltazo.ohrwerk.library.Library
import de.jaltazo.ohrwerk.model.ListeningLog
import de.jaltazo.ohrwerk.model.Prefs
import de.jaltazo.ohrwerk.model.ProgressStore
import de.jaltazo.ohrwerk.player.PlayerModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Manual dependency container. */
class OhrwerkApp : Application() {

    /**
     * These are set only in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs
    lateinit var progress: ProgressStore
    lateinit var log: ListeningLog
    lateinit var library: Library
    lateinit var player: PlayerModel
    lateinit var downloader: Downloader

    val scope: CoroutineScope = MainScope()

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        progress = ProgressStore(this)
        log = ListeningLog(this)
        library = Library(this)
        player = PlayerModel(this, prefs, progress, log)
        // The downloader writes into library.root, and this callback makes the library reload on
        // the main scope.
        downloader = Downloader(this, library.root) {
            scope.launch { library.reload() }
        }

        // Flush progress + log whenever the app leaves the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                player.saveProgress()
                log.save()
            }
        })
    }
}
