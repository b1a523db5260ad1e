package ir.bradedex.app

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubs.ShopStub

/** Drives MainActivity as a user does: by texts on screen, field labels, back and restarts (the start command and the tests). */
class AppDriver(private val compose: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** Forgets what the app kept on the device (cart, favorites, session, catalog), which Robolectric's cached preferences carry from one test to the next. */
    fun forgetStoredData() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        listOf("bradedex_android_cart_v1", "bradedex_customer_session_v1").forEach { context.getSharedPreferences(it, 0).edit().clear().commit() }
        File(context.filesDir, "bradedex_public_catalog_v2.json").delete()
    }

    /** Closes the activity and launches it anew, so new view models read what was kept. */
    fun restart() { scenario.close(); launch() }

    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, millis: Long = 30_000) = compose.waitUntil(millis) { settle(100); exists(hasText(text, substring = true)) }

    /** The first node that matches, scrolled into view when a vertical list holds it. */
    fun node(matcher: SemanticsMatcher, unmerged: Boolean = false): SemanticsNodeInteraction {
        val lists = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        // A list that holds the node scrolls it fully into view; else each list is searched.
        val holders = if (exists(matcher)) lists and hasAnyDescendant(matcher) else lists
        compose.onAllNodes(holders).fetchSemanticsNodes().indices.forEach { index ->
            runCatching { compose.onAllNodes(holders)[index].performScrollToNode(matcher) }
            if (exists(matcher)) return compose.onAllNodes(matcher, unmerged).onFirst()
        }
        return compose.onAllNodes(matcher, unmerged).onFirst()
    }

    /** A text (not a field's content) or a content description: the whole text if one shows it, else a part. */
    fun shown(text: String): SemanticsNodeInteraction {
        val whole = (hasText(text) and !hasSetTextAction()) or hasContentDescription(text)
        return node(if (exists(whole)) whole else (hasText(text, substring = true) and !hasSetTextAction()) or hasContentDescription(text))
    }

    /** Whether the text is on screen, once scrolled to. */
    fun sees(text: String): Boolean = runCatching { shown(text).assertExists() }.isSuccess

    /** Whether the text shows within about ten seconds (the app may still be loading it). */
    fun awaitSees(text: String): Boolean {
        repeat(10) { if (sees(text)) return true; settle(1000) }
        return sees(text)
    }

    fun assertSees(text: String) { if (!awaitSees(text)) throw AssertionError("not on screen: $text\n" + texts().joinToString(" | ")) }

    /** Taps the text, first scrolled into view where a plain scrolling row or column holds it. */
    fun tap(text: String) {
        awaitSees(text)
        shown(text).apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /** Types into the field with this label; $CODE is the last sign-in code the stand-in sent. */
    fun type(label: String, value: String) {
        node(hasSetTextAction() and (hasText(label, substring = true) or hasAnyDescendant(hasText(label, substring = true))), unmerged = true)
            .performTextReplacement(value.replace("\$CODE", ShopStub.lastCode().orEmpty()))
        settle()
    }

    fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle() }

    /** The texts, field contents and content descriptions on screen, in order. */
    fun texts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.let { t -> texts += t.joinToString(" ") { it.text } }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts += "(${it.joinToString()})" }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return texts.filter { it.isNotBlank() }
    }

    /** The activities the app started since the last call (browser, dialer), oldest first. */
    fun startedActivities(): List<Intent> {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        return generateSequence { app.nextStartedActivity }.toList().reversed()
    }

    /** Draws the window into a PNG (needs NATIVE graphics). */
    fun screenshot(file: File) = scenario.onActivity { activity ->
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Runs the main looper until the condition holds (20 s at most): under Robolectric, work that comes back to Main from IO runs only then. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
