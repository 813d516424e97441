/*
 * Launches MainActivity against the backend that BackendRule provides, which runs first by rule
 * order. It waits for the login screen, prints its texts, and draws the decor view into a bitmap
 * saved as PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.dortavex.guardian

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.dortavex.guardian.stub.SchoolBackendStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README), not a test of the suite: starts the stand-in backend on
 * 127.0.0.1, points guardian.base.url at it, launches MainActivity under Robolectric, prints the
 * texts of the first screen and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("Stand-in school backend: ${SchoolBackendStub.start()} (log in with S1001 / ayesha123)")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Welcome Back")
        // The unmerged tree keeps each text node separate, so no texts are combined into one
        // entry.
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("First screen:\n" + texts(root).joinToString("\n") { "  $it" })
        // Relative to the working directory. mkdirs creates target when it is missing.
        val shot = File("target/start-screen.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument of 100 is ignored.
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${shot.absolutePath}")
    }

    /**
     * Pre-order traversal: a node's own texts come first, then its children's texts in order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
