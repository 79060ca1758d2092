package ca.braladex.crm

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import ca.braladex.crm.stub.CrmStub
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Runs MainActivity under Robolectric against the CRM stand-in, started once in this process on
 * the port of api_base_url and put back to its seed before each test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class StandInTest {
    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            bringBack()
            server.reset()
            // The view-model factory keeps the first test's Application in a static, and with it
            // that test's preferences and queue file; each test starts with its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // FileProvider keeps its roots per authority, from the first test's storage: forget them.
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
                .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }
    }).around(compose)

    val server: CrmStub get() = StandInTest.server

    /** The app's preferences and queue outlive the test here: forget them for the next. */
    @After
    fun forgetTheApp() {
        // commit, not apply, so the clear is written before the next test starts. The file name
        // must be the one the app uses.
        compose.activity.application.getSharedPreferences("harbor-desk", 0).edit().clear().commit()
        java.io.File(compose.activity.filesDir, "queue.json").delete()
    }

    /** Waits, off compose's idling, for text that a network answer brings. */
    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** The screen's [index]th text field, counted from the top. */
    fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /** Signs in through the screen and waits for the person's home section. */
    fun signIn(email: String, password: String, lands: String) {
        // Field 0 is the email and field 1 the password.
        field(0).performTextInput(email)
        field(1).performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
        waitFor(lands)
    }

    /** Signs out through More and waits for the sign-in screen. */
    fun signOut() {
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Sign out").performClick()
        waitFor("Sign in")
    }

    companion object {
        private var running: CrmStub? = null
        private var down = false
        /** The port of the app's api_base_url setting. */
        private val port: Int by lazy {
            // api_base_url must carry an explicit port, because URI.port gives -1 without one.
            java.net.URI(ApplicationProvider.getApplicationContext<android.content.Context>().getString(R.string.api_base_url)).port
        }
        val server: CrmStub get() = running ?: CrmStub.start(port).also { running = it }

        /** Stops the stand-in so the app cannot reach it; its store stays readable. */
        fun takeDown() {
            server.stop()
            down = true
        }

        /** Starts a stopped stand-in again on the same port with the same store. */
        fun bringBack() {
            // The same port keeps api_base_url valid, and the same store keeps what was written
            // while it was down.
            if (down) running = CrmStub.start(port, server.store)
            down = false
        }
    }
}
