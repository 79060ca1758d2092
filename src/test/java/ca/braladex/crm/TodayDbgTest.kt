package ca.braladex.crm

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeRight
import java.io.File
import org.junit.Test

class TodayDbgTest : StandInTest() {
    private fun shot(n: String) = compose.onRoot().captureWithViewDraw(wholeWindow = true).writePng(File("/tmp/todaydbg/$n.png"))
    @Test
    fun dbg() {
        signIn("sofia@braladex.ca", "sales-pass-2024", lands = "2024 · Ducati Panigale V4 S")
        compose.onNodeWithText("2024 · Ducati Panigale V4 S").performTouchInput { swipeRight() }
        shot("b")
        try { waitFor("Done: Send the offer") } catch (e: Throwable) { shot("fail"); println(compose.onRoot().printToString()); throw e }
        shot("c")
    }
}
