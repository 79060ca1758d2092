/*
 * Covers the pricing editor and the sales person's Ready to send list against the test server's
 * store. The pricing tests open o-3, pick documents, set price and text, and either release it to
 * sales or save it. One test drags a redaction mask and reads the painted page back from
 * `AppViewModel` state. The sales tests move offers through sent, won and lost and check that
 * winning creates a deal. Every store wait goes through `until`, which pumps the main looper on
 * each poll.
 */
package ca.braladex.crm

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import ca.braladex.crm.stub.num
import ca.braladex.crm.stub.objs
import ca.braladex.crm.stub.str
import ca.braladex.crm.stub.with
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The offer editor, redaction and Ready to send, as the pricing person and the sales person. */
class PricingTest : StandInTest() {

    /** Store conditions: waitUntil alone does not run the app's main looper under Robolectric; waitForIdle does. */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    /**
     * Reaches a section from the More menu and opens the row whose text matches exactly.
     */
    private fun open(section: String, row: String) {
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText(section).performClick()
        waitFor(row)
        compose.onNodeWithText(row).performClick()
    }

    @Test
    fun aPricedOfferGoesToSalesWithItsPriceAndReleaseWaitsForPriceAndDocument() {
        signIn("paul@braladex.ca", "pricing-pass-2024", lands = "Today")
        open("Offer editor", "2023 · Yamaha 242X")
        // The button is held as one interaction, so its enabled state can be rechecked after each
        // change.
        val release = compose.onNodeWithText("Send to sales")
        release.assertIsNotEnabled()
        val list = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        // The file name is matched in the unmerged tree, since its text sits inside a row whose
        // semantics are merged.
        compose.onNodeWithText("242x-side.jpg", useUnmergedTree = true).performClick()
        // A document alone does not enable release.
        release.assertIsNotEnabled()
        list.performScrollToIndex(5)
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("95000")
        // A price together with the chosen document enables release.
        release.assertIsEnabled()
        list.performScrollToIndex(0)
        compose.onNodeWithText("242x-side.jpg", useUnmergedTree = true).performClick()
        // Deselecting the document disables release again, so both a price and a document are
        // required.
        release.assertIsNotEnabled()
        compose.onNodeWithText("242x-side.jpg", useUnmergedTree = true).performClick()
        // Index 3 brings the offer text field into view as the first editable field.
        list.performScrollToIndex(3)
        field(0).performTextInput("Ready in Miami")
        release.performClick()

        until { server.store.state("offers", "o-3") == "priced" }
        val offer = server.store.get("offers", "o-3")!!
        assertEquals(95000.0, offer.num("finalPrice"))
        assertEquals("Ready in Miami", offer.str("offerText"))
        // Releasing makes the chosen file client-visible.
        assertEquals("client", server.store.get("files", "f-3")!!.str("visibility"))
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Ready to send").performClick()
        waitFor("2024 · Ducati Panigale V4 S")
        // The price shows formatted with its currency and thousands separator.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("USD 95,000"))
    }

    @Test
    fun aSavedCompositionShowsOnTheRowAndInTheReopenedEditor() {
        signIn("paul@braladex.ca", "pricing-pass-2024", lands = "Today")
        open("Offer editor", "2023 · Yamaha 242X")
        compose.onNodeWithText("242x-side.jpg", useUnmergedTree = true).performClick()
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(3)
        field(0).performTextInput("Ready in Miami")
        compose.onNodeWithText("Save for later").performClick()
        // Polls until the text is saved, so Back does not leave before the save has reached the
        // store.
        until { server.store.get("offers", "o-3")!!.str("offerText") == "Ready in Miami" }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The row's summary counts the chosen documents against all of them.
        waitFor("1 of 2 documents go out", substring = true)
        compose.onNodeWithText("2023 · Yamaha 242X").performClick()
        compose.onNodeWithText("1 of 2 documents go out · tap to change").assertExists()
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(3)
        compose.onNodeWithText("Ready in Miami").assertExists()
    }

    @Test
    fun aSavedMaskReachesTheStandInAndThePageComesBackMasked() {
        signIn("paul@braladex.ca", "pricing-pass-2024", lands = "Today")
        open("Offer editor", "2023 · Yamaha 242X")
        compose.onNodeWithText("242x-side.jpg", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Hide what should not leave").performClick()
        waitFor("Drag across", substring = true)
        val drag: () -> Unit = {
            compose.onRoot().performTouchInput {
                // Drags from the center by a total of (100, 45) pixels, in three moves, so a
                // rectangle is drawn.
                down(center); moveBy(Offset(20f, 5f)); moveBy(Offset(40f, 20f)); moveBy(Offset(40f, 20f)); up()
            }
        }
        // Robolectric draws only when asked; the screen learns the page's place from its first draw.
        compose.onRoot().captureWithViewDraw()
        drag()
        waitFor("1 hidden on this page", substring = true)
        // Undo removes the only mask, and a second drag draws the one that is saved.
        compose.onNodeWithText("Undo last").performClick()
        waitFor("Drag across", substring = true)
        drag()
        compose.onNodeWithText("Done").performClick()

        until { server.store.get("files", "f-3")!!.objs("masks").isNotEmpty() }
        val mask = server.store.get("files", "f-3")!!.objs("masks").single()
        // `ViewModelProvider` on the activity returns the same instance the activity uses, so this
        // reads the app's live state.
        val vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        val white = android.graphics.Color.WHITE
        // The page comes back from the stand-in painted: white inside the mask, the photo outside.
        until {
            val page = vm.state.value.page?.asAndroidBitmap() ?: return@until false
            // Samples the mask's center in pixels. For example, x = 0.2 and w = 0.4 on a
            // 100-pixel-wide page give (0.2 + 0.2) × 100 = 40.
            val x = ((mask.num("x")!! + mask.num("w")!! / 2) * page.width).toInt()
            val y = ((mask.num("y")!! + mask.num("h")!! / 2) * page.height).toInt()
            // Pixel (0,0) must stay non-white, so that a page painted white everywhere does not
            // pass.
            page.getPixel(x, y) == white && page.getPixel(0, 0) != white
        }
    }

    @Test
    fun shareHandsTheSharedFilesAndTextOnAndSentThenAgreedMoveTheOfferOnTheSameCard() {
        // Puts o-5 in lost first; `onNodeWithText` below fails when more than one node matches, so
        // each button must appear once.
        server.store.update("offers", "o-5") { it.with("state" to "lost") }
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = "Today")
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Ready to send").performClick()
        waitFor("2024 · Ducati Panigale V4 S")
        compose.onNodeWithText("Share").performClick()
        var started: Intent? = null
        // `nextStartedActivity` consumes the launch, so the `also` block keeps the first non-null
        // launch for the assertions.
        until { shadowOf(compose.activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_SEND, started!!.action)
        assertEquals("Panigale V4 S, 300 km, delivered to Toronto.", started!!.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val uri = started!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream must be the offer's client-visible file, matched by its name.
        assertTrue(uri.toString(), uri.toString().endsWith("panigale-front.png"))

        compose.onNodeWithText("Sent to the client").performClick()
        // Marking the offer sent moves o-4 in the store, and the same card then offers the
        // client's answer.
        until { server.store.state("offers", "o-4") == "sent" }
        // Without leaving Ready to send, the sent card offers the client's answer.
        waitFor("Client agreed")
        compose.onNodeWithText("Client agreed").performClick()
        until { server.store.state("offers", "o-4") == "won" }
    }

    @Test
    fun agreedMakesADealThatTheDealsListShowsAndDeclinedCarriesItsReason() {
        // Starting o-4 at sent makes both the decline of o-5 and the agreement on o-4 available on
        // one list.
        server.store.update("offers", "o-4") { it.with("state" to "sent") }
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = "Today")
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Ready to send").performClick()
        waitFor("2024 · Mercedes-Benz G 63 AMG")
        compose.onNodeWithText("Client declined").performClick()
        until { server.store.state("offers", "o-5") == "lost" }
        // Declining saves its caption as the close reason.
        assertEquals("Client declined", server.store.get("offers", "o-5")!!.str("closeReason"))
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Client agreed"))
        compose.onNodeWithText("Client agreed").performClick()
        until { server.store.state("offers", "o-4") == "won" }
        // Winning o-4 creates exactly one deal for it, which starts at deposit.
        val deal = server.store.all("deals").single { it.str("offerId") == "o-4" }
        assertEquals("deposit", deal.str("state"))
        compose.onNodeWithText("Deals").performClick()
        // Filtering the Deals list finds the new deal by text.
        field(0).performTextInput("Ducati")
        waitFor("Ducati Panigale V4", substring = true)
    }
}
