package ca.braladex.crm

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ca.braladex.crm.stub.str
import org.junit.Assert.assertEquals
import org.junit.Test

/** Sign-in, the landing section and its tabs, More, and sign out, through MainActivity. */
class SignInTest : StandInTest() {

    @Test
    fun twoRolesLandOnTheirOwnSectionsWithTheirOwnTabs() {
        signIn("paul@braladex.ca", "pricing-pass-2024", lands = "Today")
        compose.onNodeWithText("Deals").assertExists()
        compose.onNodeWithText("Approvals").assertDoesNotExist()
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Offer editor").assertExists()
        compose.onNodeWithText("Ready to send").assertExists()
        compose.onNodeWithText("Sign out").performClick()
        waitFor("Sign in")

        signIn("adam@braladex.ca", "admin-pass-2024", lands = "Clients")
        compose.onNodeWithText("Control").assertExists()
        compose.onNodeWithText("Today").assertDoesNotExist()
    }

    @Test
    fun aWrongPasswordIsRefusedAndAnEmptyFieldCannotBeSent() {
        field(0).performTextInput("ben@braladex.ca")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        field(1).performTextInput("not-his-password")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("password", substring = true)
        compose.onNodeWithText("Sign in").assertExists()
        assertEquals(0, server.store.all("devices").size)
    }

    @Test
    fun signOutFromMoreReachesTheStandIn() {
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = "Today")
        assertEquals("p-buyer", server.store.all("devices").single().str("personId"))
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Sign out").performClick()
        waitFor("Sign in")
        compose.waitUntil(5_000) { server.store.all("logouts").isNotEmpty() }
    }

    @Test
    fun aPersonWithNoSectionIsToldSo() {
        signIn("nora@braladex.ca", "guest-pass-2024", lands = "Nothing here for you yet")
    }
}
