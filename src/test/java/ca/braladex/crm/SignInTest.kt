/*
 * Signs in through MainActivity with seeded accounts of several roles and checks where each one
 * lands and which tabs and More entries it gets. It also checks how a wrong password and an empty
 * field are handled, and what sign-out sends and drops.
 */
package ca.braladex.crm

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import ca.braladex.crm.stub.str
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Sign-in, the landing section and its tabs, More, and sign out, through MainActivity. */
@Config(qualifiers = "w400dp-h900dp")
class SignInTest : StandInTest() {

    @Test
    fun twoRolesLandOnTheirOwnSectionsWithTheirOwnTabs() {
        // The pricing account lands on Today with a Deals tab and no Approvals tab; More lists the
        // offer tools.
        signIn("paul@braladex.ca", "pricing-pass-2024", lands = "Today")
        compose.onNodeWithText("Deals").assertExists()
        compose.onNodeWithText("Approvals").assertDoesNotExist()
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Offer editor").assertExists()
        compose.onNodeWithText("Ready to send").assertExists()
        compose.onNodeWithText("Sign out").performClick()
        waitFor("Sign in")

        // The admin account lands on Clients, with Control and without Today.
        signIn("adam@braladex.ca", "admin-pass-2024", lands = "Clients")
        compose.onNodeWithText("Control").assertExists()
        compose.onNodeWithText("Today").assertDoesNotExist()
        signOut()

        // More names a supply person by their rights.
        signIn("maya@braladex.ca", "manager-pass-2024", lands = "Approvals")
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Supply manager").assertExists()
    }

    @Test
    fun aWrongPasswordIsRefusedAndAnEmptyFieldCannotBeSent() {
        // With only the email typed the button is disabled; a wrong password then brings a message
        // containing "password", keeps the sign-in screen and registers no device.
        field(0).performTextInput("ben@braladex.ca")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        field(1).performTextInput("not-his-password")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("password", substring = true)
        compose.onNodeWithText("Sign in").assertExists()
        assertEquals(0, server.store.all("devices").size)
    }

    @Test
    fun signOutFromMoreReachesTheStandInAndWhatWasQueuedIsNotSentForTheNextPerson() {
        val cayenne = "2024 · Porsche Cayenne GTS"
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = cayenne)
        // Signing in registers exactly one device, for the buyer.
        assertEquals("p-buyer", server.store.all("devices").single().str("personId"))
        compose.onNodeWithText(cayenne).performClick()
        waitFor("No match")
        // The No match is queued while the server is down; after the sign-out appears in logouts,
        // the next account's queue must empty while i-2 stays new, so the action was dropped, not
        // sent.
        takeDown()
        compose.onNodeWithText("No match").performClick()
        waitFor("Queued")
        bringBack()
        signOut()
        compose.waitUntil(5_000) { server.store.all("logouts").isNotEmpty() }

        signIn("olivia@braladex.ca", "owner-pass-2024", lands = "Today")
        val vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        compose.waitUntil(10_000) { compose.waitForIdle(); vm.state.value.queued.isEmpty() }
        assertEquals("new", server.store.state("items", "i-2"))
    }

    @Test
    fun aPersonWithNoSectionIsToldSo() {
        // An account with no section lands on the empty message.
        signIn("nora@braladex.ca", "guest-pass-2024", lands = "Nothing here for you yet")
    }
}
