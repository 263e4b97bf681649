package ru.brivelix.plan.nativeui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.brivelix.plan.stub.PlanStub

/** The app under Robolectric against the stand-in server; each test gets fresh app data. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PlanTestBase {
    companion object {
        /**
         * Started once, when the class is first loaded, and shared by every test in the JVM. The
         * port is picked at start(), so "plan.base" is only known from this point on.
         */
        val stub: PlanStub = PlanStub().start().also { System.setProperty("plan.base", it.base) }
        private val n = AtomicInteger()
        fun newEmail() = "user${System.nanoTime() % 100000}-${n.incrementAndGet()}@mail.test"
    }

    @get:Rule val rule = createEmptyComposeRule()
    var scenario: ActivityScenario<MainActivity>? = null

    @After fun closeApp() { scenario?.close() }

    // Robolectric makes a new Application for each test, but lifecycle's factory keeps the first
    // one in a static: drop it, so that the view model gets this test's Application and data.
    @Before fun freshFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Opens the app; signed in, waits for the first load (voices come last), as a user would. */
    fun launch(loaded: Boolean = true) {
        scenario?.close(); scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits only when a token is saved. Callers that expect the load to fail pass loaded =
        // false, since until throws after 20 s.
        if (loaded && Session(ApplicationProvider.getApplicationContext()).token.isNotBlank()) until { vm().ttsVoices.isNotEmpty() }
    }

    /** A confirmed account whose token is saved, as after a sign-in; returns its e-mail. */
    fun signedIn(email: String = newEmail()): String {
        // A failed registration is ignored. Verify then needs a code that is still unused, and !!
        // fails the test when none was ever sent.
        runCatching { PlanApi.register(email, "secret1") }
        Session(ApplicationProvider.getApplicationContext()).token = PlanApi.verify(email, stub.lastCode(email)!!).first
        return email
    }

    /**
     * onActivity runs the block before returning, so v is set here. The provider returns the
     * activity's existing view model, not a new one.
     */
    fun vm(): PlanVm { lateinit var v: PlanVm; scenario!!.onActivity { v = ViewModelProvider(it)[PlanVm::class.java] }; return v }

    fun waitText(text: String, ms: Long = 20000) =
        until(ms) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String, ms: Long = 20000) =
        until(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Taps the first node with exactly this text, scrolled into view. */
    fun click(text: String, i: Int = 0) {
        waitText(text)
        // waitText matches substrings, but this lookup matches the exact text, so a longer match
        // can pass the wait and still make [i] throw. Nodes outside a scrollable container fail to
        // scroll; that failure is ignored and the node is clicked as it is.
        rule.onAllNodesWithText(text)[i].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    fun type(placeholder: String, text: String, i: Int = 0) {
        waitText(placeholder)
        rule.onAllNodesWithText(placeholder)[i].apply { runCatching { performScrollTo() } }.performTextInput(text)
    }

    /**
     * Letting Compose go idle before each check means the condition sees a settled screen. On
     * timeout the visible texts go into the failure message.
     */
    fun until(ms: Long = 20000, cond: () -> Boolean) = try { rule.waitUntil(ms) { rule.waitForIdle(); cond() } }
        catch (e: ComposeTimeoutException) { throw AssertionError("not met; screen: ${screenTexts()}", e) }

    /** Texts on the screen, in order. */
    fun screenTexts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    fun snapshot(name: String): File {
        // The path is relative to the working directory of the test run.
        val f = File("target/$name.png")
        scenario!!.onActivity { a ->
            val v = a.window.decorView
            // createBitmap throws when the decor view has zero width or height, so the activity
            // must already be laid out.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return f
    }
}
