package de.jaltazo.ohrwerk

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/** Android's part before any activity starts: the androidx.startup provider (WorkManager, process lifecycle). */
class StartupRule : ExternalResource() {
    override fun before() {
        // Robolectric gives every test a new application; these singletons would keep the first one.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.jaltazo.ohrwerk.androidx-startup")
    }
}
