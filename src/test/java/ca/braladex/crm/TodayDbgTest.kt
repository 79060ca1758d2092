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
        shot("a")
        println(compose.onRoot().printToString())
        compose.onNodeWithText("2024 · Ducati Panigale V4 S").performTouchInput { swipeRight() }
        shot("b")
        Thread.sleep(500)
        compose.waitForIdle()
        shot("c")
        println(compose.onRoot().printToString())
    }
}
