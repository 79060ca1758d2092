package ca.braladex.crm

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeRight
import ca.braladex.crm.stub.int
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h1000dp")
class TodayDbgTest : StandInTest() {
    private fun shot(n: String) = compose.onRoot().captureWithViewDraw(wholeWindow = true).writePng(File("/tmp/todaydbg/$n.png"))
    @Test
    fun dbg() {
        val d = "2024 · Ducati Panigale V4 S"
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = d)
        compose.onNodeWithText(d).performTouchInput { swipeRight() }
        waitFor("Done: Send the offer")
        println("V1 " + server.store.get("offers", "o-4")!!.int("version"))
        shot("b")
        compose.onNodeWithText("Undo").performClick()
        println("V2 " + server.store.get("offers", "o-4")!!.int("version"))
        shot("c")
        waitFor(d)
        println("V3 " + server.store.get("offers", "o-4")!!.int("version"))
        shot("d")
    }
    @Test
    fun dbg2() {
        println("PREFS " + compose.activity.getSharedPreferences("harbor-desk", Context.MODE_PRIVATE).all.keys + " " + compose.activity.filesDir + " ")
        compose.activity.getSharedPreferences("harbor-desk", Context.MODE_PRIVATE).edit()
            .putString("opening-section", "deals").commit()
        signIn("ben@braladex.ca", "buyer-pass-2024", lands = "Deals")
        println("PREFS2 " + compose.activity.getSharedPreferences("harbor-desk", Context.MODE_PRIVATE).all)
        val vm = androidx.lifecycle.ViewModelProvider(compose.activity)[AppViewModel::class.java]
        println("VMPREFS " + vm.prefs.all.keys + " " + (vm.getApplication<android.app.Application>() === compose.activity.application) + " " + vm.getApplication<android.app.Application>().filesDir)
        shot("e")
        takeDown()
        compose.onNode(hasText("Today") and hasClickAction()).performClick()
        Thread.sleep(1000)
        compose.waitForIdle()
        shot("f")
    }
}
