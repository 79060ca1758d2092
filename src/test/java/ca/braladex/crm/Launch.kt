package ca.braladex.crm

import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The README's start: the stand-in running, MainActivity launched, and what shows written to
 * target/launch.png (or -Dlaunch.shot). Kept out of the plain test run by its name; run with
 * `mvn -q test -Dtest=Launch`.
 */
class Launch : StandInTest() {
    @Test
    fun launch() {
        waitFor("Sign in")
        // The system property, when set, replaces the default path.
        val shot = File(System.getProperty("launch.shot", "target/launch.png"))
        compose.onRoot().captureWithViewDraw(wholeWindow = true).writePng(shot)
        // A capture under 2 000 bytes is taken as nothing having been drawn.
        assertTrue(shot.length() > 2_000)
        println("Harbor Desk is showing; screenshot: ${shot.absolutePath}")
    }
}
