package ir.bradedex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
class AppRun {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val out = File("target/run").apply { deleteRecursively(); mkdirs() }
    private var count = 0

    @Test
    fun run() {
        ShopStub.start()
        val steps = (System.getProperty("run.file")?.let { File(it).readLines() } ?: System.getProperty("run.steps").orEmpty().split(";"))
            .map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("wait:محصول از سایت رسمی") }
        app.launch()
        report("start")
        steps.forEach { step ->
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "tap" -> app.tap(arg)
                "type" -> app.type(arg.substringBefore('='), arg.substringAfter('='))
                "back" -> app.back()
                "wait" -> app.waitFor(arg)
                "restart" -> app.restart()
                "shot" -> Unit
                else -> error("unknown step: $step")
            }
            report(step)
        }
        app.scenario.close()
    }

    private fun report(step: String) {
        app.settle()
        val name = "%02d-%s".format(count++, step.substringBefore(':'))
        println("== step $name: $step")
        println(app.texts().joinToString(" | "))
        app.startedActivities().forEach { println("-> started activity: ${it.action} ${it.dataString}") }
        app.screenshot(File(out, "$name.png"))
        println("   screen: target/run/$name.png")
    }
}
