package ir.bradedex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ShopStub

/**
 * The start command (README): runs MainActivity under Robolectric against the stand-in server and
 * does the steps given in -Drun.steps (separated by ";") or the file -Drun.file (one a line):
 *   tap:TEXT      tap the node showing TEXT or described by it (scrolled to first)
 *   type:LABEL=X  type X into the field labelled LABEL ($CODE is the last sign-in code sent)
 *   back          system back
 *   wait:TEXT     wait (up to 30 s) until TEXT shows
 *   restart       close the activity and launch it anew
 *   shot:NAME     only the screen's texts and PNG
 * After each step it prints the texts on screen and any Activity the app started, and saves a PNG
 * of the screen in target/run/. With no steps it waits for the catalog and shows home.
 * It is a run, not a test: `mvn test` does not pick it up (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val out = File("target/run").apply { deleteRecursively(); mkdirs() }
    private var count = 0

    @Test
    fun run() {
        ShopStub.start()
        val steps = (System.getProperty("run.file")?.let { File(it).readLines() } ?: System.getProperty("run.steps").orEmpty().split(";"))
            .map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("wait:محصول از سایت رسمی") }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        report("start")
        steps.forEach { step ->
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "tap" -> node(hasText(arg, substring = true) or hasContentDescription(arg)).performClick()
                "type" -> node(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))
                    .performTextReplacement(arg.substringAfter('=').replace("\$CODE", ShopStub.lastCode().orEmpty()))
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> compose.waitUntil(30_000) { settle(100); exists(hasText(arg, substring = true)) }
                "restart" -> { scenario.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
                "shot" -> Unit
                else -> error("unknown step: $step")
            }
            report(step)
        }
        scenario.close()
    }

    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The first node that matches, scrolled into view when a list holds it. */
    private fun node(matcher: SemanticsMatcher) = run {
        if (!exists(matcher)) compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
            if (!exists(matcher)) runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(matcher) }
        }
        compose.onAllNodes(matcher).onFirst()
    }

    private fun report(step: String) {
        settle(1500)
        val name = "%02d-%s".format(count++, step.substringBefore(':'))
        println("== step $name: $step")
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.let { t -> texts += t.joinToString(" ") { it.text } }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts += "(${it.joinToString()})" }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println(texts.filter { it.isNotBlank() }.joinToString(" | "))
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        generateSequence { app.nextStartedActivity }.forEach { println("-> started activity: ${it.action} ${it.dataString}") }
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("   screen: target/run/$name.png")
    }
}
