/*
 * Drives the People section as the seeded admin, checking each effect both in the test server's
 * store and through a later sign-in of the affected account. Rights are toggled on a person's
 * card, and a change takes effect only after Save, while Discard leaves the store as it was. New
 * accounts are created from a form and then signed into. Turning an account off blocks sign-in and
 * leaves it with no session. Cards and forms are drawn over the list, so the helpers scroll the
 * last scrollable node and leave a card with Back before signing out.
 */
package ca.braladex.crm

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import ca.braladex.crm.stub.bool
import ca.braladex.crm.stub.str
import ca.braladex.crm.stub.strs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** People and rights as the seeded admin: rights, the switch and new accounts, then their sign-in. */
class PeopleTest : StandInTest() {

    /** Signs the admin in and opens People from More, wherever the phone lands. */
    private fun openPeople() {
        // Tapping More again covers the case where the app already lands there.
        signIn("adam@braladex.ca", "admin-pass-2024", lands = "More")
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("People").performClick()
    }

    private fun openPerson(name: String) {
        openPeople()
        waitFor(name)
        compose.onNodeWithText(name).performClick()
        // This caption marks the person's card as open and loaded.
        waitFor("Heads the department")
    }

    /** The open card's or form's list is drawn over the people list, so it is the last scrollable one. */
    private fun tap(text: String) {
        // Scrolling first is needed because a row outside the visible part of the list cannot be
        // tapped.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun signOutFromCard() {
        // Back closes the card first, so that `signOut` can reach its controls.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        signOut()
    }

    @Test
    fun aRightTakenAndSavedLeavesThePersonWithoutTheSection() {
        openPerson("Sofia Marsh")
        // Tapping a granted right removes it, which is counted as one unsaved change.
        tap("Nominees")
        waitFor("1 change not saved.")
        compose.onNodeWithText("Save").performClick()
        // Polls the store until the permission is gone, so the sign-in that follows sees the saved
        // rights.
        compose.waitUntil(10_000) { "screen.nominees" !in server.store.person("p-sales")!!.strs("permissions") }
        waitFor("Nothing changed yet.")
        signOutFromCard()
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = "Today")
        compose.onNodeWithText("More").performClick()
        waitFor("Clients")
        compose.onNodeWithText("Nominees").assertDoesNotExist()
    }

    @Test
    fun discardLeavesTheStandInUnchanged() {
        openPerson("Ben Carter")
        // Takes a snapshot before the toggles, so the check after Discard compares with the exact
        // prior list.
        val before = server.store.person("p-buyer")!!.strs("permissions")
        tap("Today")
        tap("Approvals")
        waitFor("2 changes not saved.")
        compose.onNodeWithText("Discard").performClick()
        waitFor("Nothing changed yet.")
        // With nothing pending, Save is disabled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        assertEquals(before, server.store.person("p-buyer")!!.strs("permissions"))
    }

    @Test
    fun aNewPersonIsCreatedAndSignsInButNotWithAShortPassword() {
        openPeople()
        waitFor("Sofia Marsh")
        compose.onNodeWithText("Add a person").performClick()
        tap("Supply")
        tap("Search rights")
        // Scrolling back to index 0 lays out the name, email and password fields, so that
        // `field(0..2)` reaches them.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToIndex(0)
        field(0).performTextInput("Tara Quill")
        field(1).performTextInput("tara@braladex.ca")
        field(2).performTextInput("short-pass!")
        // The 11-character password leaves the create button disabled. `performTextInput` below
        // appends one character, which enables it, and the final value "short-pass!1" is shown
        // back.
        compose.onNodeWithText("Create the account").assertIsNotEnabled()
        field(2).performTextInput("1")
        compose.onNodeWithText("Create the account").assertIsEnabled().performClick()
        waitFor("Account created")
        compose.onNodeWithText("short-pass!1").assertExists()
        val made = server.store.personByEmail("tara@braladex.ca")!!
        // Only the search capability was chosen, and the store holds exactly that one.
        assertEquals(listOf("search"), made.strs("capabilities"))
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Account created").assertDoesNotExist()
        signOut()
        signIn("tara@braladex.ca", "short-pass!1", lands = "Today")
        compose.onNodeWithText("Deals").assertExists()
    }

    @Test
    fun aSwitchedOffPersonCannotSignInAndOnesOwnCardHasNoSwitch() {
        openPerson("Adam Reyes")
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("A person starts", substring = true))
        // The admin's own card offers no on/off switch.
        compose.onNodeWithText("Account is on").assertDoesNotExist()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Ben Carter").performClick()
        tap("Account is on")
        // The switch saves at once, with no Save step, so the store is polled directly.
        compose.waitUntil(10_000) { server.store.person("p-buyer")!!.bool("isActive") == false }
        waitFor("Account is off")
        signOutFromCard()
        field(0).performTextInput("ben@braladex.ca")
        field(1).performTextInput("buyer-pass-2024")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("switched off", substring = true)
        // The refused sign-in also leaves the store with no session for p-buyer.
        assertFalse(server.store.all("sessions").any { it.str("personId") == "p-buyer" })
    }
}
