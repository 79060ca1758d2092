/*
 * Drives the Deals tab through the running app against the test server, whose store each test
 * seeds or inspects. Every test signs a role in, opens Deals, waits for the first seeded deal's
 * row, and then acts through the UI. Outcomes are checked both on screen and in `server.store`
 * state. The private helpers wrap Compose test finders: the last scrollable node is taken as the
 * list currently drawn on top, and waits poll for up to 10 seconds before throwing.
 */
package ca.braladex.crm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import ca.braladex.crm.stub.str
import ca.braladex.crm.stub.with
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The Deals list and the deal card, through MainActivity against the stand-in. */
@Config(qualifiers = "w400dp-h900dp")
class DealsTest : StandInTest() {

    /**
     * Scrolls the last scrollable node, which is the list drawn on top when a card covers the deal
     * list. A substring match lets a partial caption be found; this throws if no item matches.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text, substring = true))

    /**
     * Polls until no node contains the text, failing after 10 seconds. This proves a row left the
     * list, which `assertDoesNotExist` alone cannot wait for.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /**
     * Leaves the user on the Deals list with its first seeded row loaded.
     */
    private fun openDeals(email: String, password: String) {
        signIn(email, password, lands = "Today")
        // `onLast` picks the last of the nodes reading "Deals", because the label can occur more
        // than once in the tree.
        compose.onAllNodesWithText("Deals").onLast().performClick()
        // The first seeded deal's row marks the list as loaded, so later absence checks are not
        // passed merely because the list is still empty.
        waitFor("BMW M5", substring = true)
    }

    @Test
    fun theListFiltersByTypedTextAndByTheFailedTab() {
        // Sets dl-3 to failed before sign-in, so the list is built with it already out of the Open
        // tab.
        server.store.update("deals", "dl-3") { it.with("state" to "failed") }
        openDeals("sofia@braladex.ca", "sales-pass-2024")
        // Open leaves out the closed Defender and the failed Bentayga.
        compose.onNodeWithText("Land Rover", substring = true).assertDoesNotExist()
        // The Failed tab shows dl-3 and hides the open row, which proves the tab filters and does
        // not just add rows.
        compose.onNodeWithText("Bentley", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Failed").performClick()
        waitFor("Bentley", substring = true)
        gone("BMW M5")
        compose.onNodeWithText("All").performClick()
        waitFor("Land Rover", substring = true)
        // Typed text narrows the All tab: the open row goes, a matching row stays, and the failed
        // row is filtered out by the text.
        field(0).performTextInput("Cullinan")
        gone("BMW M5")
        waitFor("Rolls-Royce", substring = true)
        compose.onNodeWithText("Bentley", substring = true).assertDoesNotExist()
    }

    @Test
    fun theOwnersCardShowsStageMarginAndHistory() {
        openDeals("olivia@braladex.ca", "owner-pass-2024")
        compose.onNodeWithText("BMW M5", substring = true).performClick()
        // "standing 3 days" is waited for as the sign that the deal card has opened.
        waitFor("standing 3 days")
        // 168 000 CAD less 98 000 EUR at 1.49.
        scrollTo("Margin")
        waitFor("CAD 21,980")
        scrollTo("History")
        compose.onNodeWithText("History").performClick()
        scrollTo("Deal opened")
    }

    @Test
    fun aCommentTypedAndSentReachesTheStandInAndShows() {
        openDeals("sofia@braladex.ca", "sales-pass-2024")
        compose.onNodeWithText("BMW M5", substring = true).performClick()
        waitFor("standing 3 days")
        // The sales role sees no Margin section on the same card that the owner sees it on.
        compose.onNodeWithText("Margin").assertDoesNotExist()
        scrollTo("Send")
        // The comment box is taken as the last editable field on screen.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Dealer wants the slot by Friday")
        compose.onNodeWithText("Send").performClick()
        // Waits for the store, not the screen, so the assertion below reads the comment as the
        // server saved it.
        compose.waitUntil(10_000) { server.store.all("comments").isNotEmpty() }
        val comment = server.store.all("comments").single()
        assertEquals("dl-1" to "Dealer wants the slot by Friday", comment.str("entityId") to comment.str("body"))
        // The author line appears only once the list of comments has been read back.
        waitFor("Sofia Marsh ·", substring = true)
    }

    @Test
    fun failingADealWithAReasonCodeMovesItToFailed() {
        openDeals("sofia@braladex.ca", "sales-pass-2024")
        compose.onNodeWithText("BMW M5", substring = true).performClick()
        waitFor("standing 3 days")
        scrollTo("The deal has fallen through")
        // Opens the reason picker; a reason must be chosen before "The deal failed" confirms.
        compose.onNodeWithText("The deal has fallen through").performClick()
        waitFor("Client withdrew")
        compose.onNodeWithText("Client withdrew").performClick()
        compose.onNodeWithText("The deal failed").performClick()
        compose.waitUntil(10_000) { server.store.state("deals", "dl-1") == "failed" }
        assertEquals("Client withdrew", server.store.get("deals", "dl-1")!!.str("failureReason"))
        // The card is read again once the move is sent.
        compose.waitUntil(10_000) { runCatching { scrollTo("Got as far as Photos at the dealer") }.isSuccess }
        scrollTo("Client withdrew")
    }

    @Test
    fun aSentStepGivesWayToTheNextOneWithoutLeavingTheCard() {
        openDeals("sofia@braladex.ca", "sales-pass-2024")
        compose.onNodeWithText("Bentley", substring = true).performClick()
        // Each pair is the button caption and the store state that dl-3 must reach once it is
        // confirmed: deposit received moves it to purchased, then dealer paid moves it to photos.
        for ((step, to) in listOf("Deposit received" to "purchased", "Dealer paid" to "photos")) {
            waitFor(step)
            compose.onNodeWithText(step).performClick()
            // The first tap opens a confirmation, so two clickable nodes carry the caption; the
            // last of them, the one in the confirmation, is tapped next.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(step) and hasClickAction()).fetchSemanticsNodes().size == 2 }
            compose.onAllNodes(hasText(step) and hasClickAction()).onLast().performClick()
            // `waitForIdle` runs the main looper on each poll, so the sent step and the card's
            // reload can complete.
            compose.waitUntil(10_000) { compose.waitForIdle(); server.store.state("deals", "dl-3") == to }
        }
        waitFor("Photos taken, shipped")
        // Staying on the card after both steps shows that the fall-through action still renders
        // below.
        compose.waitUntil(10_000) { runCatching { scrollTo("The deal has fallen through") }.isSuccess }
    }

    @Test
    fun theStepBarOpensTheFactSheetOfTheNextStep() {
        openDeals("sofia@braladex.ca", "sales-pass-2024")
        compose.onNodeWithText("BMW M5", substring = true).performClick()
        // Two of three photos are still owed before the vehicle may ship.
        waitFor("2 photos of the vehicle required")
        // Tapping the next step in the step bar opens its fact sheet, whose first photo slot is
        // awaited.
        compose.onNodeWithText("Photos taken, shipped").performClick()
        waitFor("Photo 1")
    }
}
