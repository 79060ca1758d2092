/*
 * Exercises the Today feed in MainActivity: its groups and header counts, pull to refresh, done
 * with undo, offline use with the cached feed and the action queue, refusals from the server, and
 * the screen each task opens. Tests change the CrmStub store directly, then either pull the feed
 * or wait on the store with waitForStore, which idles the main thread on every check. takeDown and
 * bringBack switch the server off and on between steps to produce the offline banner and the
 * queue.
 */
package ca.braladex.crm

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeRight
import ca.braladex.crm.data.Sync
import ca.braladex.crm.stub.Workflow
import ca.braladex.crm.stub.int
import ca.braladex.crm.stub.str
import ca.braladex.crm.stub.with
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** Today through MainActivity: the feed, offline with its cache, the queue, done with undo, where tasks lead. */
@Config(qualifiers = "w360dp-h1000dp")
class TodayTest : StandInTest() {

    private val porsche = "2023 · Porsche 911 Carrera S"
    private val ducati = "2024 · Ducati Panigale V4 S"

    /**
     * A downward swipe on the scrollable feed triggers a reload.
     */
    private fun pull() = compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }

    /** Waits for the stand-in's store, letting the app's main thread run meanwhile. */
    private fun waitForStore(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    /**
     * Waits until no node contains [text], for cards and banners that go away after a network
     * answer.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun theSeededFeedShowsInItsGroupsWithItsCountsAndPullLoadsItAgain() {
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = porsche)
        compose.onNodeWithText("4 tasks · 1 overdue · 1 from a shared queue").assertExists()
        listOf("Photograph the vehicle", "Finish the offer", "6 days late").forEach {
            compose.onNodeWithText(it, substring = true).assertExists()
        }
        // Exactly two cards carry the Find an offer task.
        assertEquals(2, compose.onAllNodes(hasText("Find an offer")).fetchSemanticsNodes().size)
        // Submitting offer o-1 on the server removes its Finish the offer task on the next pull,
        // taking the count from 4 tasks to 3.
        server.store.update("offers", "o-1") { it.with("state" to "submitted") }
        pull()
        waitFor("3 tasks · 1 overdue · 1 from a shared queue")
        compose.onNodeWithText("Finish the offer").assertDoesNotExist()
    }

    @Test
    fun doneThenUndoSendsNothingAndDoneThenWaitingSendsTheTransition() {
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = ducati)
        // A right swipe marks the task done; Undo brings it back, and the offer's version staying
        // at 4 shows nothing reached the server.
        compose.onNodeWithText(ducati).performTouchInput { swipeRight() }
        waitFor("Done: Send the offer")
        compose.onNodeWithText(ducati).assertDoesNotExist()
        compose.onNodeWithText("Undo").performClick()
        waitFor(ducati)
        assertEquals(4, server.store.get("offers", "o-4")!!.int("version"))

        compose.onNodeWithText(ducati).performTouchInput { swipeRight() }
        waitFor("Done: Send the offer")
        // Advancing compose's clock by 11 seconds lets the done action go out: o-4 becomes sent,
        // Done today shows, and the server's task list for the sales person no longer has
        // offer-o-4-priced.
        compose.mainClock.advanceTimeBy(11_000)
        waitForStore { server.store.state("offers", "o-4") == "sent" }
        waitFor("Done today")
        val sofia = server.store.person("p-sales")!!
        assertFalse(Workflow.tasksFor(server.store, sofia, Instant.now()).any { it.first.str("id") == "offer-o-4-priced" })
    }

    @Test
    fun offlineTheCacheShowsAndAQueuedActionIsSentWhenTheServerIsBack() {
        // Landing on Deals leaves Today unloaded, so opening Today offline shows the first-time
        // message and the offline banner.
        compose.activity.getSharedPreferences("harbor-desk", Context.MODE_PRIVATE).edit()
            .putString("opening-section", "deals").commit()
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = "Deals")
        takeDown()
        compose.onNode(hasText("Today") and hasClickAction()).performClick()
        waitFor("First time on this phone", substring = true)
        waitFor("No connection. Anything you do is queued", substring = true)

        // Back online, Today loads and the banner goes; a No match made offline is then queued and
        // marked as waiting, and a pull while offline shows when the cached feed was loaded.
        bringBack()
        compose.onNode(hasText("Today") and hasClickAction()).performClick()
        waitFor(porsche)
        gone("No connection")
        compose.onNodeWithText(porsche).performClick()
        waitFor("No match")
        takeDown()
        compose.onNodeWithText("No match").performClick()
        waitFor("Queued")
        compose.onNodeWithText("No match · waiting to send", substring = true).assertExists()
        compose.onNodeWithText("1 queued", substring = true).assertExists()
        compose.onNodeWithText("needs connection", substring = true).assertExists()
        pull()
        waitFor("Showing what was loaded at", substring = true)
        compose.onNodeWithText("Queued").assertExists()

        bringBack()
        // Sync's lock, held here, keeps the drain at its start so the banner can be seen.
        val gate = Sync::class.java.getDeclaredField("gate").apply { isAccessible = true }.get(null) as Mutex
        // Holding the Sync gate stops the next pull's drain at its start, so the back-online
        // banner with its count stays visible; after unlocking, the queued No match reaches i-1
        // and the card leaves.
        runBlocking { gate.lock() }
        pull()
        waitFor("Back online. Sending 1 queued action.")
        gate.unlock()
        waitForStore { server.store.state("items", "i-1") == "no_match" }
        gone(porsche)
        gone("No connection")
    }

    @Test
    fun aRestartWithoutTheServerShowsTheLastFeed() {
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = porsche)
        takeDown()
        // A new view model from what the app kept, as after the process was killed.
        compose.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        // With the server down, the new view model can only show the feed from what was kept,
        // together with its loaded-at note.
        compose.activityRule.scenario.recreate()
        waitFor(porsche)
        waitFor("Showing what was loaded at", substring = true)
    }

    @Test
    fun aRefusalShowsTheServersReasonAndTryAgainTakesItOffTheQueue() {
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = porsche)
        compose.onNodeWithText(porsche).performClick()
        waitFor("No match")
        // The item is moved to offered on the server first, so the No match is refused and its
        // reason shows next to Try again; Try again removes the action and the card returns with
        // i-1 still offered.
        server.store.update("items", "i-1") { it.with("state" to "offered") }
        compose.onNodeWithText("No match").performClick()
        waitFor("Try again")
        compose.onNodeWithText("it cannot go to no match", substring = true).assertExists()
        compose.onNodeWithText("Try again").performClick()
        gone("Try again")
        waitFor(porsche)
        assertEquals("offered", server.store.state("items", "i-1"))
    }

    @Test
    fun eachTaskOpensThePlaceThatDoesItsWork() {
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = ducati)
        // A desk-only task shows a notice, the other two sales cards open their sheets, and the
        // buyer's card opens a screen with Submit.
        compose.onNodeWithText(ducati).performClick()
        waitFor("This one is desk work — not on the phone yet")
        compose.onNodeWithText("2023 · Rolls-Royce Cullinan Black Badge").performClick()
        waitFor("Delivery address")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("2024 · Bentley Bentayga Speed").performClick()
        waitFor("Deposit received")
        signOut()

        signIn("ben@braladex.ca", "buyer-pass-2024", lands = porsche)
        compose.onNodeWithText("2022 · Ferrari Roma").performClick()
        waitFor("Submit")
    }
}
