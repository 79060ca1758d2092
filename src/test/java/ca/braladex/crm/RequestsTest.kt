/*
 * Drives the Requests screens of MainActivity with Compose test actions, then reads the CrmStub
 * server's store to check what the app sent. Each test first signs in as the sales account and
 * opens Requests from More. The intake tests fill fields through type, which finds a text field by
 * the form's item key and its position under that item. They then check the Take button's enabled
 * state, the confirmation text, and the client, request and item records that were created.
 */
package ca.braladex.crm

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import ca.braladex.crm.stub.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Requests list and taking a new request, through MainActivity against the stand-in. */
class RequestsTest : StandInTest() {

    /**
     * Waiting for a seeded reference means every caller starts on a loaded list rather than an
     * empty one.
     */
    private fun openRequests() {
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = "Today")
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Requests").performClick()
        waitFor("R-1041", substring = true)
    }

    /** Types into the [nth] field of the intake's item [key], scrolled to the top of the form. */
    private fun type(key: String, nth: Int, text: String) {
        // The last node that can scroll to a key is taken as the intake form; scrolling to [key]
        // brings that item to the form's top edge.
        val form = compose.onAllNodes(hasScrollToKeyAction()).onLast()
        form.performScrollToKey(key)
        val top = form.fetchSemanticsNode().boundsInRoot.top
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(hasScrollToKeyAction()))
        // Fields above the form's top edge are dropped, so index 0 is the item's first field; for
        // key client-contacts, nth 1 is the second field under that item, here the email after the
        // phone.
        val id = fields.fetchSemanticsNodes().filter { it.boundsInRoot.top >= top }[nth].id
        // Matching by semantics id pins the exact node chosen above, where a text matcher could
        // hit several fields.
        compose.onNode(SemanticsMatcher("node $id") { it.id == id }).performTextInput(text)
    }

    /**
     * Matches as a substring because the label carries a count suffix, e.g. "Take the request · 2
     * positions".
     */
    private fun takeButton() = compose.onNodeWithText("Take the request", substring = true)

    @Test
    fun salesTakesARequestForANewClientWithTwoUnitsAndTheBuyerIsToldToFindThem() {
        openRequests()
        compose.onNodeWithText("Take a request").performClick()
        type("client", 0, "Harbour Fleet Co")
        type("client-contacts", 0, "+1 604 555 0100")
        type("client-contacts", 1, "fleet@harbour.example")
        type("block-make-1", 0, "Toyota")
        type("block-make-1", 1, "Land Cruiser")
        // Scrolls the kind block into view so that its quantity field, which shows 1, can be found
        // by its text.
        compose.onAllNodes(hasScrollToKeyAction()).onLast().performScrollToKey("block-kind-1")
        // A quantity of 2 makes the request carry two positions of the same vehicle, which the
        // label below and the two item records confirm.
        compose.onNode(hasSetTextAction() and hasText("1")).performTextReplacement("2")
        compose.onNodeWithText("Take the request · 2 positions").assertIsEnabled()
        takeButton().performClick()
        waitFor("is in the supply pool", substring = true)
        // The new request is the last one in the store; its reference, client id and id lead to
        // the records it created.
        val request = server.store.all("requests").last()
        compose.onNodeWithText("${request.str("reference")} is in the supply pool").assertExists()
        val client = server.store.get("clients", request.str("clientId")!!)!!
        assertEquals("Harbour Fleet Co" to "fleet@harbour.example", client.str("name") to client.str("email"))
        val items = server.store.all("items").filter { it.str("requestId") == request.str("id") }
        assertEquals(listOf("Land Cruiser", "Land Cruiser"), items.map { it.str("model") })
        // Kind and incoterms were left as the form shows them: the first kind and the first incoterms.
        assertEquals(listOf("car", "car"), items.map { it.str("vehicleClass") })
        assertEquals("EXW", request.str("incoterms"))

        // Back on the list, the new client must be reachable by scrolling; the buyer account must
        // then see the request on Today with both positions.
        compose.onNodeWithText("See all requests").performClick()
        waitFor("5 requests", substring = true)
        compose.onNode(hasScrollToKeyAction()).performScrollToNode(hasText("Harbour Fleet Co"))
        signOut()
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = "Today")
        compose.onNodeWithText("Today").performClick()
        waitFor("Find an offer", substring = true)
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(request.str("reference")!!, substring = true))
        compose.onNodeWithText("2 positions").assertExists()
    }

    @Test
    fun takeWantsAModelOnEveryVehicleAndADeadlineThatReadsAsADay() {
        openRequests()
        compose.onNodeWithText("Take a request").performClick()
        type("client", 0, "Daniel")
        type("block-make-1", 0, "Porsche")
        // With a make but no model the button stays disabled; typing the model and a year enables
        // it.
        takeButton().assertIsNotEnabled()
        type("block-make-1", 1, "Taycan")
        type("block-year-1", 0, "2024")
        takeButton().assertIsEnabled()
        // The deadline is set on the activity's AppViewModel on the UI thread, not through the
        // screen.
        val vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        // A day in slash form disables the button and shows the date as it should be written; the
        // dashed form enables it again.
        compose.runOnUiThread { vm.setTerm("deadline", "30/09/2026") }
        takeButton().assertIsNotEnabled()
        compose.onNodeWithText("The answer-by date reads as a day: 2026-09-30.").assertExists()
        compose.runOnUiThread { vm.setTerm("deadline", "2026-09-30") }
        takeButton().assertIsEnabled()
        // A newly added block has no model yet, so the button is disabled again.
        compose.runOnUiThread { vm.addBlock() }
        takeButton().assertIsNotEnabled()
    }

    @Test
    fun theListFollowsTheTypedTextAndTheOpenOrAllChoice() {
        openRequests()
        // The first text field is the list's search box; typing narrows the list until R-1041 is
        // gone while R-1042 still shows.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ferrari")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("R-1041", substring = true)).fetchSemanticsNodes().isEmpty() }
        waitFor("R-1042", substring = true)
        // A text that matches none of the shown requests gives the empty message; switching to All
        // then brings R-1045 into the list.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Cullinan")
        waitFor("Nothing matches that")
        compose.onNodeWithText("All").performClick()
        waitFor("R-1045", substring = true)
    }

    @Test
    fun cancellingAPositionWithAReasonReachesTheStandIn() {
        openRequests()
        // The first Cancel opens a reason prompt; the reason goes into the last text field on
        // screen.
        compose.onAllNodes(hasText("Cancel")).onFirst().performClick()
        compose.onNodeWithText("Why is it cancelled?").assertExists()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("The client bought elsewhere")
        compose.onNodeWithText("Cancel the position").performClick()
        // The test waits on the store rather than the screen: item i-1 must become cancelled and
        // keep the typed text as its close reason.
        compose.waitUntil(10_000) { server.store.state("items", "i-1") == "cancelled" }
        assertEquals("The client bought elsewhere", server.store.get("items", "i-1")!!.str("closeReason"))
    }

    @Test
    fun anIntakeDraftSurvivesTheActivitysRecreation() {
        openRequests()
        compose.onNodeWithText("Take a request").performClick()
        type("client", 0, "Lakeside Rentals")
        // Recreating the activity must bring the intake back with the typed client, and the draft
        // must also be in preferences under intake-draft.
        compose.activityRule.scenario.recreate()
        waitFor("Lakeside Rentals")
        compose.onNodeWithText("New request").assertExists()
        val saved = compose.activity.getSharedPreferences("harbor-desk", Context.MODE_PRIVATE).getString("intake-draft", null)
        assertTrue(saved.orEmpty().contains("Lakeside Rentals"))
    }
}
