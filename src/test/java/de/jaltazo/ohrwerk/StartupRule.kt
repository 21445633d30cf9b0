package de.jaltazo.ohrwerk

import androidx.startup.InitializationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/** Android's part before any activity starts: the androidx.startup provider (WorkManager, process lifecycle). */
class StartupRule : ExternalResource() {
    override fun before() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.jaltazo.ohrwerk.androidx-startup")
    }
}
