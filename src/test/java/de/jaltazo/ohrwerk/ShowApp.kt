/*
 * Launches MainActivity through the compose rule after StartupRule's setup and waits for idle. It
 * then prints every text found in the semantics tree and, in native graphics mode, saves the
 * window as a PNG.
 */
package de.jaltazo.ohrwerk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.jaltazo.ohrwerk.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's way to start the app under Robolectric as Android does and show its
 * screen. Prints the visible texts; with -Drobolectric.graphicsMode=NATIVE also writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class ShowApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StartupRule()).around(compose)

    @Test
    fun show() {
        compose.waitForIdle()
        // The unmerged tree lists texts inside merged nodes such as buttons separately. A node can
        // hold several strings, hence flatMap.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== Ohrwerk: visible texts ==\n" + texts.joinToString("\n"))
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = compose.activity.window.decorView
            // Width and height come from the decor view as laid out after waitForIdle, so the
            // bitmap matches the window size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality 100 has no effect. The relative path resolves
            // against the JVM's working directory, and outputStream does not create a missing
            // target folder.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screen written to target/screen.png ==")
        }
    }
}
