package ca.braladex.crm

import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import ca.braladex.crm.stub.objs
import ca.braladex.crm.stub.str
import ca.braladex.crm.stub.strs
import org.junit.Assert.assertEquals
import org.junit.Test

/** Clients, Dealers and Nominees: the lists, the cards, notes and tags, as the seeded admin. */
class ContactsTest : StandInTest() {

    /** Signs the admin in and opens the section from More, wherever the phone lands. */
    private fun openSection(label: String) {
        // Signs in as the seeded admin, then waits for text containing "records" as the sign that
        // the section's list has been drawn.
        signIn("adam@braladex.ca", "admin-pass-2024", lands = "More")
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText(label).performClick()
        waitFor("records", substring = true)
    }

    /** The open card as the screen draws it. */
    private fun card() = ViewModelProvider(compose.activity)[AppViewModel::class.java].state.value.contactCard

    /** Brings a line of the open card into view; the card is drawn over the list, so its list is the last. */
    private fun scrollTo(text: String) {
        // A null card compares unequal to false, so the wait also covers the card not yet being
        // open.
        compose.waitUntil(10_000) { card()?.loading == false }
        // The card is drawn over the list, so the last scrollable node is the card's own list.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text, substring = true))
    }

    @Test
    fun aDealerFoundByItsCityOpensWithItsContactsAndHistory() {
        openSection("Dealers")
        waitFor("Riviera Prestige")
        // Types a city fragment into the first text field. The next line waits for a dealer that
        // does not match to vanish, which proves the filter ran before the tap.
        field(0).performTextInput("stutt")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Riviera Prestige")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Autohaus Stern").performClick()
        scrollTo("Jonas Weber")
        compose.onNodeWithText("Jonas Weber", substring = true).assertExists()
        scrollTo("BMW M5")
        compose.onNodeWithText("Deal: Photos", substring = true).assertExists()
        // Back goes through the activity's dispatcher. The card's contact line then disappears
        // while the dealer's row in the list remains.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Jonas Weber", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Autohaus Stern").assertExists()
    }

    @Test
    fun aNoteSentReachesTheStandInAndShows() {
        openSection("Clients")
        waitFor("Northshore Motors Ltd")
        compose.onNodeWithText("Northshore Motors Ltd").performClick()
        scrollTo("Add the note")
        // The last node that accepts text is the card's note field, which sits above the list's
        // own field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Call after ten")
        compose.onNodeWithText("Add the note").performClick()
        // Waits on the store rather than the screen, so a pass means the note reached the server.
        // The next check expects the author to be taken from the signed-in admin.
        compose.waitUntil(10_000) { server.store.get("clients", "c-1")!!.objs("notes").any { it.str("body") == "Call after ten" } }
        assertEquals("Adam Reyes", server.store.get("clients", "c-1")!!.objs("notes").first().str("author"))
        scrollTo("Call after ten")
    }

    @Test
    fun aTagTogglesOnAndOffOnTheStandInAndOnlyTheKindsTagsShow() {
        openSection("Clients")
        waitFor("Northshore Motors Ltd")
        compose.onNodeWithText("Northshore Motors Ltd").performClick()
        waitFor("Speaks English")
        // A tag that exists for another kind of contact must not be offered on this client's card.
        compose.onNodeWithText("Reliable").assertDoesNotExist()
        compose.onNodeWithText("Speaks English").performClick()
        // Each tap is checked in the store first and then in the card's tag set. The second tap
        // must leave only the tag the client started with.
        compose.waitUntil(10_000) { "speaks_english" in server.store.get("clients", "c-1")!!.strs("tags") }
        compose.waitUntil(10_000) { card()?.tags == setOf("vip", "speaks_english") }
        compose.onNodeWithText("Speaks English").performClick()
        compose.waitUntil(10_000) { server.store.get("clients", "c-1")!!.strs("tags") == listOf("vip") }
    }

    @Test
    fun aNomineesCardShowsItsDocumentsAndNoNoteField() {
        openSection("Nominees")
        // The nominee list is drawn with a document warning; the card must list documents yet
        // offer neither the note field nor the VIP tag.
        waitFor("A document has expired")
        compose.onNodeWithText("Harbor Logistics Inc.").performClick()
        scrollTo("Importer number")
        compose.onNodeWithText("Renewal filed", substring = true).assertExists()
        compose.onNodeWithText("Add the note").assertDoesNotExist()
        compose.onNodeWithText("VIP").assertDoesNotExist()
    }
}
