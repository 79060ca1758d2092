package ca.braladex.crm

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ca.braladex.crm.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.annotation.Config

/** Control: the stuck lines and figures, remind with undo, assign from the pool, the scope, as the supply manager. */
@Config(qualifiers = "w400dp-h900dp")
class ControlTest : StandInTest() {

    /**
     * These are the seeded lines' labels as drawn: `waitFor` matches them whole, while `gone` and
     * `scrollTo` match them as substrings.
     */
    private val porsche = "2023 · Porsche 911 Carrera S"
    private val cayenne = "2024 · Porsche Cayenne GTS"
    private val mercedes = "2024 · Mercedes-Benz G 63 AMG"

    /**
     * Returns as soon as no node contains the text, and fails after 10 seconds.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text, substring = true))

    private fun openControl() {
        signIn("maya@braladex.ca", "manager-pass-2024", lands = "Today")
        // More than one node can carry "Control"; the last one is tapped.
        compose.onAllNodesWithText("Control").onLast().performClick()
        waitFor(porsche)
    }

    @Test
    fun theSeededControlShowsTheStuckLineWithItsFiguresAndDetail() {
        openControl()
        waitFor("Load by person")
        compose.onNodeWithText("4 standing past their norm").assertExists()
        compose.onNodeWithText(porsche).performClick()
        waitFor("6 days · norm 2 days")
        compose.onNodeWithText("Owner").assertExists()
        compose.onAllNodesWithText("Find an offer").onFirst().assertExists()
    }

    @Test
    fun remindThenUndoSendsNothingAndRemindThenWaitingRecordsIt() {
        openControl()
        // Taps Remind and then Undo. The store is checked only after the banner is gone, so an
        // action sent by mistake would already show up there.
        compose.onAllNodesWithText("Remind").onFirst().performClick()
        waitFor("Reminding Ben Carter", substring = true)
        compose.onNodeWithText("Undo").performClick()
        gone("Reminding Ben Carter")
        assertEquals(0, server.store.all("reminders").size)

        compose.onAllNodesWithText("Remind").onFirst().performClick()
        // The second Remind is left alone, and the wait allows up to 20 seconds for it to land in
        // the store. `single()` fails if more than one reminder was recorded.
        compose.waitUntil(20_000) { server.store.all("reminders").isNotEmpty() }
        val reminder = server.store.all("reminders").single()
        assertEquals("i-1" to "p-buyer", reminder.str("entityId") to reminder.str("personId"))
        assertNotNull(server.store.get("items", "i-1")!!.str("remindedAt"))
        waitFor("Reminded ", substring = true)
    }

    @Test
    fun assigningAPoolLineToACandidateChangesItsOwner() {
        openControl()
        // Scrolls to the unowned-lines heading first, then to the line within it.
        scrollTo("Nobody on it")
        scrollTo(cayenne)
        compose.onNodeWithText("Assign").performClick()
        waitFor("Assign a buyer")
        compose.onNodeWithText("Lena Voss").performClick()
        // The store must show the candidate as owner. After that, the line must leave the unowned
        // group and show the new owner's name in its subtitle.
        compose.waitUntil(10_000) { server.store.get("items", "i-2")!!.str("ownerId") == "p-buyer2" }
        gone("Nobody on it")
        scrollTo(cayenne)
        waitFor("R-1041 · 2/2 · Looking for an offer · Lena Voss")
    }

    @Test
    fun choosingTheOtherScopeAsksTheStandInAndShowsItsAnswer() {
        openControl()
        waitFor(mercedes)
        // Switching the scope must drop a line outside it while a line inside it stays on screen.
        compose.onNodeWithText("Supply").performClick()
        gone(mercedes)
        compose.onNodeWithText(porsche).assertExists()
    }
}
