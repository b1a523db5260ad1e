package ir.bradedex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopStub

/** The job tests' start: MainActivity launched with no stored data against the stand-in server, home loaded. */
@RunWith(RobolectricTestRunner::class)
abstract class HomeStartedTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val app = AppDriver(compose)

    @Before
    fun start() {
        ShopStub.start()
        app.forgetStoredData()
        app.launch()
        app.waitFor("30 محصول از سایت رسمی")
    }

    @After
    fun close() = app.scenario.close()
}
