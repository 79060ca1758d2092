/*
 * Opens Today's task cards in MainActivity and works through the sheets behind them: photographing
 * a step, writing a delivery address, answering no match or adding an offer, and recording found
 * stock. Camera and gallery results reach the app through Robolectric's shadow activity, via
 * answer, once the app has started an activity for result. After each action the test waits on the
 * CrmStub store with until, which idles the main thread on every check so the app can handle its
 * network answers. It then reads the deal, item, offer and file records. Drafts kept through
 * Cancel and Keep draft are checked in the app's preferences.
 */
package ca.braladex.crm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ca.braladex.crm.stub.str
import ca.braladex.crm.stub.objs
import ca.braladex.crm.stub.with
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Today's sheets through MainActivity: a fact with photos, the delivery address, an offer or no match, stock. */
@Config(qualifiers = "w400dp-h900dp")
class SheetsTest : StandInTest() {

    private val bentley = "2024 · Bentley Bentayga Speed"
    private val bmw = "2023 · BMW M5 Competition"

    /** Answers the next started activity (camera or gallery) with [result], once it has been started. */
    private fun answer(result: Intent) {
        // Polls with waitForIdle until an activity for result is pending, because the launch only
        // happens after the click is processed; the pending intent is then answered with RESULT_OK
        // and [result].
        val activity = shadowOf(compose.activity)
        compose.waitUntil(5_000) { compose.waitForIdle(); activity.peekNextStartedActivityForResult() != null }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        compose.waitForIdle()
    }

    /** Waits on the stand-in's store, letting the app's main thread take its network answers meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * A 64 by 48 bitmap filled with one color, used as the camera thumbnail and, once compressed,
     * as the gallery file.
     */
    private fun picture(color: Int) = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun aFactWithOnePhotoUploadsItAndMovesTheDealOn() {
        // With the camera permission granted, Photo 1 goes straight to the camera, which is
        // answered with a bitmap in the data extra.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = bentley)
        compose.onNodeWithText(bentley).performClick()
        waitFor("Deposit received")
        compose.onNodeWithText("Photo 1").performClick()
        answer(Intent().putExtra("data", picture(Color.RED)))
        compose.onNodeWithText("Retake").assertExists()
        // The taken photo is written once under filesDir/photos before anything is sent.
        assertEquals(1, File(compose.activity.filesDir, "photos").listFiles()!!.size)
        field(0).performTextInput("Wire seen on the account")
        compose.onNodeWithText("Deposit received").performClick()

        // Deposit received sends the photo and the move: deal dl-3 must reach purchased, with a
        // single photo file tagged with the new state, real content, and the typed reason as the
        // last history entry.
        until { server.store.state("deals", "dl-3") == "purchased" }
        val file = server.store.all("files").single { it.str("entityId") == "dl-3" }
        assertEquals("photo", file.str("kind"))
        assertEquals("purchased", file.str("dealState"))
        assertTrue(file.str("content")!!.length > 100)
        val last = server.store.get("deals", "dl-3")!!.objs("history").last()
        assertEquals("Wire seen on the account", last.str("reason"))
        // The card leaves Today once its deal has moved on.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(bentley)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun twoPhotosNeededKeepTheSheetShutAndAKeptDraftComesBackWithItsPhoto() {
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = bmw)
        compose.onNodeWithText(bmw).performClick()
        waitFor("2 photos of the vehicle required")
        // Camera refused for good: the gallery takes its place.
        compose.onNodeWithText("Photo 1").performClick()
        compose.waitForIdle()
        // The permission request is answered with DENIED under the request code the app used,
        // which leads the sheet to offer the gallery.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(asked.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("Camera access is off for Harbor Desk.")
        compose.onNodeWithText("Pick from gallery").performClick()
        // A JPEG written to the cache directory and returned as a file URI serves as the picked
        // image.
        val jpeg = File(compose.activity.cacheDir, "picked.jpg").apply { outputStream().use { picture(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        answer(Intent().setData(Uri.fromFile(jpeg)))
        waitFor("1 of 2")
        // One of two required photos keeps the finishing button disabled.
        compose.onNodeWithText("Photos taken, shipped").assertIsNotEnabled()

        // Retake opens the step's photo view, which holds the one photo, and is closed without
        // changes.
        compose.onNodeWithText("Retake").performClick()
        waitFor("Photos for this step")
        compose.onNodeWithText("1 of 1").assertExists()
        compose.onNodeWithContentDescription("Close").performClick()

        // Cancel followed by Keep draft closes the sheet and stores fact-draft; reopening the card
        // restores the one photo.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Keep draft").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("1 of 2")).fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.activity.getSharedPreferences("harbor-desk", 0).contains("fact-draft"))
        compose.onNodeWithText(bmw).performClick()
        waitFor("1 of 2")
        // The photo was uploaded for dl-1 exactly once, and the deal stays at photos because the
        // step was never finished.
        assertEquals(1, server.store.all("files").count { it.str("entityId") == "dl-1" })
        assertEquals("photos", server.store.state("deals", "dl-1"))
    }

    @Test
    fun aDeliveryWaitsForItsAddressAndThenReachesTheDeal() {
        val rolls = "2023 · Rolls-Royce Cullinan Black Badge"
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = rolls)
        compose.onNodeWithText(rolls).performClick()
        waitFor("Delivery address")
        // Notes alone leave the button disabled; only the address enables it.
        field(1).performTextInput("Gate code 4411")
        compose.onNodeWithText("Write it down").assertIsNotEnabled()
        field(0).performTextInput("88 Harbour St, Vancouver")
        // The kept delivery-draft brings the address back when the card is reopened, and that
        // address enables the button.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Keep draft").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Write it down")).fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.activity.getSharedPreferences("harbor-desk", 0).contains("delivery-draft"))
        compose.onNodeWithText(rolls).performClick()
        waitFor("88 Harbour St, Vancouver")
        compose.onNodeWithText("Write it down").assertIsEnabled().performClick()

        // Waits until dl-2 has an address, then checks that the notes arrived with it.
        until { server.store.get("deals", "dl-2")!!.str("deliveryAddress") != null }
        val deal = server.store.get("deals", "dl-2")!!
        assertEquals("88 Harbour St, Vancouver", deal.str("deliveryAddress"))
        assertEquals("Gate code 4411", deal.str("deliveryNotes"))
    }

    @Test
    fun noMatchRecordsTheItemsAnswerAndOfferOpensTheNewDraft() {
        val cayenne = "2024 · Porsche Cayenne GTS"
        val carrera = "2023 · Porsche 911 Carrera S"
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = cayenne)
        compose.onNodeWithText(cayenne).performClick()
        // No match on this card must set item i-2 to no_match.
        compose.onNodeWithText("No match").performClick()
        until { server.store.state("items", "i-2") == "no_match" }

        compose.onNodeWithText(carrera).performClick()
        // Add offer creates a draft offer for item i-1 owned by the buyer, moves the item to
        // offered, and opens the draft under its reference, position and title.
        compose.onNodeWithText("Add offer").performClick()
        until { server.store.all("offers").any { it.str("itemId") == "i-1" } }
        val offer = server.store.all("offers").single { it.str("itemId") == "i-1" }
        assertEquals("draft", offer.str("state"))
        assertEquals("p-buyer", offer.str("buyerId"))
        assertEquals("offered", server.store.state("items", "i-1"))
        waitFor("R-1041 · 1/2 · $carrera")
        // Back on Today the position is an offer to finish, no longer one to find.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(carrera).performClick()
        waitFor("of 11 filled", substring = true)
    }

    @Test
    fun aRequestsPositionsForOneBuyerAskWhichOneAndThePickedOneGetsTheOffer() {
        // Making the buyer the owner of i-2 puts both positions of one request under the buyer, so
        // Today shows them as one "2 positions" card.
        server.store.update("items", "i-2") { it.with("ownerId" to "p-buyer") }
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = "2 positions")
        compose.onNodeWithText("2 positions").performClick()
        // Add offer then asks which position was found; picking Position 2 creates the offer for
        // i-2 and leaves i-1 new.
        compose.onNodeWithText("Add offer").performClick()
        waitFor("Which one did you find?")
        compose.onNodeWithText("Position 2").performClick()
        until { server.store.all("offers").any { it.str("itemId") == "i-2" } }
        assertEquals("new", server.store.state("items", "i-1"))
    }

    @Test
    fun stockIsCreatedAndARefusalStaysInTheSheet() {
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = "Found a vehicle")
        compose.onNodeWithText("Found a vehicle").performClick()
        waitFor("Record it and fill the rest")
        field(0).performTextInput("Porsche")
        field(1).performTextInput("Taycan")
        // An out-of-range year is sent and refused, and the sheet stays open showing the server's
        // message.
        field(2).performTextInput("3024")
        compose.onNodeWithText("Record it and fill the rest").performClick()
        waitFor("The year must be between", substring = true)

        // The field is cleared first so that the corrected year replaces the refused one instead
        // of being appended.
        field(2).performTextClearance()
        field(2).performTextInput("2024")
        compose.onNodeWithText("Record it and fill the rest").performClick()
        // The recorded stock becomes a draft offer owned by the buyer; the sheet closes and the
        // draft opens in the offer editor.
        waitFor("Porsche Taycan recorded")
        val stock = server.store.all("offers").single { it.str("model") == "Taycan" }
        assertEquals("p-buyer", stock.str("buyerId"))
        assertEquals("draft", stock.str("state"))
        compose.onNodeWithText("Record it and fill the rest").assertDoesNotExist()
        // The recorded stock opens as the new offer's draft.
        waitFor("of 11 filled", substring = true)
    }
}
