/*
 * Exercises the buyer's offer draft, a manager's approvals, and the sales view of a submitted
 * offer, all through the app with the test server's store seeded and checked. The buyer tests
 * start with `openFerrari`, which opens the o-1 task at "7 of 11 filled". Camera and gallery
 * results are injected through Robolectric's activity shadow: a test first waits until the app has
 * started an activity for a result, then hands back `RESULT_OK`. Text fields are found by their
 * position under a caption, and store checks go through `waitIdling` so the main thread runs
 * between polls.
 */
package ca.braladex.crm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import ca.braladex.crm.stub.int
import ca.braladex.crm.stub.str
import ca.braladex.crm.stub.with
import java.io.File
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The offer draft, approvals and the offer card, through MainActivity against the stand-in. */
@Config(qualifiers = "h1600dp")
class OffersTest : StandInTest() {

    /** Scrolls the topmost list to what [matcher] finds. */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(matcher)

    /** Waits for [condition] (the stand-in's store, a started activity), letting the app's main thread run meanwhile. */
    private fun waitIdling(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /** Waits for Today's tasks and opens the one of [vehicle]. */
    private fun openTask(vehicle: String) {
        // `onLast` picks the bottom tab among the nodes reading "Today".
        compose.onAllNodesWithText("Today").onLast().performClick()
        waitFor("tasks", substring = true)
        // Scrolls the task into view first, since `onNodeWithText` finds it but cannot tap an item
        // not yet laid out.
        scrollTo(hasText(vehicle))
        compose.onNodeWithText(vehicle).performClick()
    }

    /** The text field under the caption [label], scrolled into view. */
    private fun fieldUnder(label: String): SemanticsNodeInteraction {
        scrollTo(hasText(label))
        // The field below a caption is picked by screen position, since the fields carry no labels
        // of their own to match.
        val caption = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        val fields = compose.onAllNodes(hasSetTextAction())
        val nodes = fields.fetchSemanticsNodes()
        // Takes the field with the smallest top at or below the caption's top. For example, with
        // the caption at 300 and fields at 120, 340 and 520, the field at 340 is chosen. This
        // throws if no field lies below the caption.
        return fields[nodes.indices.filter { nodes[it].boundsInRoot.top >= caption.top }.minBy { nodes[it].boundsInRoot.top }]
    }

    /** Taps the first "Take a photo" and answers the camera. */
    private fun shoot() {
        scrollTo(hasText("Take a photo"))
        // Index 0 is the first photo slot; each shot fills it, so the next call finds the next
        // free slot.
        compose.onAllNodesWithText("Take a photo")[0].performClick()
        answerCamera()
    }

    /** Answers the started camera with a picture (the gallery with [result]), as a device would. */
    private fun answerCamera(result: Intent = Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))) {
        val camera = shadowOf(compose.activity)
        // Polls until the app has called `startActivityForResult`; answering earlier would leave
        // no request to reply to.
        waitIdling { camera.peekNextStartedActivityForResult() != null }
        // Reading `nextStartedActivityForResult` consumes the pending request, so each call
        // answers exactly one launch.
        camera.receiveResult(camera.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    private fun openFerrari() {
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = "Today")
        openTask("2022 · Ferrari Roma")
        // Seven of eleven items filled is the seeded o-1 draft's starting count, and later counts
        // are measured from it.
        waitFor("7 of 11 filled", substring = true)
    }

    @Test
    fun aBuyerFillsSavesAttachesAndSubmitsAnOffer() {
        // Granting CAMERA beforehand means `shoot` starts the camera directly, with no permission
        // prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openFerrari()
        shoot()
        waitFor("8 of 11 filled", substring = true)
        shoot()
        waitFor("9 of 11 filled", substring = true)
        // Both shots land as files on o-1, in upload order, as one document and then one photo.
        assertEquals(listOf("document", "photo"), server.store.all("files").filter { it.str("entityId") == "o-1" }.map { it.str("kind") })

        fieldUnder("Mileage").performTextInput("1200")
        fieldUnder("VIN").performTextInput("ZFF98RNA000123456")
        fieldUnder("Options").performTextInput("Carbon ceramic brakes")
        compose.onNodeWithText("Save").performClick()
        waitFor("Saved")
        assertEquals(1200, server.store.get("offers", "o-1")!!.int("mileage"))
        assertEquals("draft", server.store.state("offers", "o-1"))
        // After one save the store's version reads 2.
        assertEquals(2, server.store.get("offers", "o-1")!!.int("version"))
        waitFor("11 of 11 filled · ready to submit")
        // The saved options are read back into the reopened draft.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openTask("2022 · Ferrari Roma")
        waitFor("Carbon ceramic brakes")

        compose.onNodeWithText("Submit").performClick()
        waitFor("Sent for approval")
        val offer = server.store.get("offers", "o-1")!!
        assertEquals("submitted", offer.str("state"))
        assertEquals("ZFF98RNA000123456", offer.str("vin"))
    }

    @Test
    fun aRefusedSubmitShowsWhatIsMissingBackKeepsTheDraftAndDropAsksWhy() {
        openFerrari()
        fieldUnder("Mileage").performTextInput("900")
        compose.onNodeWithText("Submit").performClick()
        // With only mileage typed, the refusal lists what is still missing, and the counter
        // reflects the same gaps.
        waitFor("Still missing: VIN, Photos and Documents")
        waitFor("8 of 11 filled · Still empty: VIN, Photos and Documents")
        // A server that names no checklist items: its own summary still tells what is missing.
        assertEquals("VIN", OfferDraft("r-1", "o-1", "", "", serverMissing = setOf("vin"), serverSummary = "VIN").missingSummary)
        // A refused submit leaves the store in draft.
        assertEquals("draft", server.store.state("offers", "o-1"))

        // A slot left with the camera refused: Back lets go of it, and the gallery's picture goes to the fact sheet, not the offer.
        scrollTo(hasText("Take a photo"))
        compose.onAllNodesWithText("Take a photo")[0].performClick()
        compose.waitForIdle()
        // The denial is delivered by hand, using the request code of the permission the app just
        // asked for.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(asked.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Opening another task shows that Back after the denial released the empty photo slot.
        openTask("2023 · BMW M5 Competition")
        waitFor("2 photos of the vehicle required")
        compose.onNodeWithText("Photo 1").performClick()
        compose.onNodeWithText("Pick from gallery").performClick()
        val jpeg = File(compose.activity.cacheDir, "picked.jpg")
        // Writes a real JPEG into the cache, so the gallery reply points at a readable file URI.
        jpeg.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        answerCamera(result = Intent().setData(Uri.fromFile(jpeg)))
        waitFor("1 of 2")
        // The picked picture went to the other task's fact sheet, so o-1 gained no files.
        assertEquals(0, server.store.all("files").count { it.str("entityId") == "o-1" })
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Discard").performClick()
        openTask("2022 · Ferrari Roma")
        waitFor("8 of 11 filled", substring = true)
        // The typed 900 is still shown on reopening, yet the store's mileage is null: the value
        // lives only in the unsaved draft on the device.
        compose.onNodeWithText("900").assertExists()
        assertEquals(null, server.store.get("offers", "o-1")!!.int("mileage"))

        scrollTo(hasText("Drop this offer"))
        compose.onNodeWithText("Drop this offer").performClick()
        waitFor("Vehicle sold to someone else")
        compose.onNodeWithText("Vehicle sold to someone else").performClick()
        compose.onNodeWithText("Drop the offer").performClick()
        // Dropping needs a chosen reason; the store must reach cancelled with that reason saved.
        waitIdling { server.store.state("offers", "o-1") == "cancelled" }
        assertEquals("Vehicle sold to someone else", server.store.get("offers", "o-1")!!.str("closeReason"))
    }

    @Test
    fun aManagerApprovesOneAndSendsAnotherBackToItsBuyer() {
        // Marking o-1 submitted gives the manager two offers waiting.
        server.store.update("offers", "o-1") { it.with("state" to "submitted") }
        signIn("maya@braladex.ca", "manager-pass-2024", lands = "Approvals")
        compose.onNodeWithText("Approvals").performClick()
        waitFor("2 waiting")
        // The second Approve belongs to o-2, as the store check that follows confirms.
        compose.onAllNodesWithText("Approve")[1].performScrollTo().performClick()
        waitIdling { server.store.state("offers", "o-2") == "approved" }
        waitFor("1 waiting · 1 decided today")

        // The first "Send back" opens a reason box; the last clickable "Send back" below is the
        // confirming button in that box.
        compose.onNodeWithText("Send back").performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("The mileage is missing")
        compose.onAllNodes(hasText("Send back") and hasClickAction()).onLast().performClick()
        waitIdling { server.store.state("offers", "o-1") == "rejected" }
        waitFor("2 decided today")

        signOut()
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = "Today")
        openTask("2022 · Ferrari Roma")
        // The buyer's reopened draft counts a second attempt and shows the manager's reason.
        waitFor("Attempt 2 — the previous one was sent back")
        compose.onNodeWithText("The mileage is missing").assertExists()
    }

    @Test
    fun theOfferCardHidesThePurchaseWithoutTheRightAndOpensADocument() {
        // The file content is stored as Base64, and the bytes read back later must equal this
        // exact array.
        val paper = "%PDF-1.4 invoice".toByteArray()
        server.store.update("files", "f-2") { it.with("content" to Base64.getEncoder().encodeToString(paper)) }
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = "Today")
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Requests").performClick()
        waitFor("requests", substring = true)
        scrollTo(hasText("Waiting for approval", substring = true))
        compose.onNodeWithText("Waiting for approval", substring = true).performClick()
        waitFor("urus-invoice.pdf")
        // The sales role sees the client-facing figures but not the purchase section.
        compose.onNodeWithText("What was paid").assertDoesNotExist()
        compose.onNodeWithText("To the client").assertExists()

        compose.onNodeWithText("urus-invoice.pdf").performClick()
        val shadow = shadowOf(compose.activity)
        waitIdling { shadow.peekNextStartedActivity() != null }
        // Reading `nextStartedActivity` consumes the launch that the file tap started.
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The provider's "cache" root is the app's cache (res/xml/handoff_paths.xml).
        assertEquals("ca.braladex.crm.files", view.data!!.authority)
        // Maps the content URI's path back onto the cache directory by removing the "/cache/"
        // root, then compares the bytes handed over with those seeded.
        assertArrayEquals(paper, File(compose.activity.cacheDir, view.data!!.path!!.removePrefix("/cache/")).readBytes())
    }
}
