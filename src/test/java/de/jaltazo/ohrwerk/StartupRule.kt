/*
 * Before each test, clears the androidx.startup and WorkManager singletons through reflection,
 * runs the startup InitializationProvider, creates PlaybackService and registers its binder, so
 * the app's bind reaches that instance. After each test it destroys the service. Rules that launch
 * activities must run inside this one, as the tests arrange with RuleChain.outerRule.
 */
package de.jaltazo.ohrwerk

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import de.jaltazo.ohrwerk.player.PlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part before any activity starts: the androidx.startup provider (WorkManager, process lifecycle), and
 * PlaybackService as Android creates it when the player's MediaController binds it.
 */
class StartupRule : ExternalResource() {
    /**
     * Assigned in before and destroyed in after, so exactly one service instance exists per test.
     */
    lateinit var playback: ServiceController<PlaybackService>

    override fun before() {
        // Robolectric gives every test a new application; these singletons would keep the first one.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // Also drops any delegated WorkManager instance, so no instance from an earlier test
        // remains.
        WorkManagerImpl.setDelegate(null)
        // The authority follows the androidx.startup convention of application id plus
        // .androidx-startup, and creating the provider runs the registered initializers.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.jaltazo.ohrwerk.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        // The MediaSessionService interface action in the intent is what makes onBind return the
        // session's binder.
        playback = Robolectric.buildService(PlaybackService::class.java, Intent(MediaSessionService.SERVICE_INTERFACE)).create()
        // From now on, any bindService to this component receives that binder, connecting the
        // caller to the instance created here instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), playback.get().onBind(playback.intent))
    }

    // MediaSession IDs are static: the next test's session needs this one released.
    override fun after() {
        playback.destroy()
    }
}
