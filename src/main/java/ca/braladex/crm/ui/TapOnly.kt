package ca.braladex.crm.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Fires `onTap` only on a touch without a slide. The first touch is taken even if already consumed
 * (`requireUnconsumed = false`); a movement beyond `viewConfiguration.touchSlop` cancels the tap,
 * and `isConsumed` is only looked at on release, not at the first touch.
 */
fun Modifier.tapOnly(enabled: Boolean = true, onTap: () -> Unit): Modifier = pointerInput(enabled) {
    // Passing `enabled` as the pointerInput key restarts this block when it flips, so disabling
    // drops any gesture in progress.
    if (!enabled) return@pointerInput
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        var moved = false
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer is missing from the event, the gesture ends without a tap.
            val trackedChange = event.changes.firstOrNull { it.id == down.id } ?: break
            // Once set, `moved` stays true, so returning inside the slop still cancels the tap.
            if ((trackedChange.position - down.position).getDistance() > viewConfiguration.touchSlop) moved = true
            if (!trackedChange.pressed) {
                if (!moved && !trackedChange.isConsumed) onTap()
                break
            }
        }
    }
}
