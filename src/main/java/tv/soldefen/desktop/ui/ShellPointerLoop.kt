/*
 * Runs an endless pointer-watching loop that writes two Compose states shared with its caller.
 */
package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Pointer activity leaves keyboard mode; a press right of the open rail cancels a pending move.
internal suspend fun AwaitPointerEventScope.dismissOnPointer(
    keyboardMode: MutableState<Boolean>,
    moving: MutableState<String?>,
) {
    while (true) {
        // The Initial pass sees each event before children do, and nothing is consumed, so
        // children still receive it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press || event.type == PointerEventType.Move) {
            keyboardMode.value = false
        }
        if (event.type == PointerEventType.Press && moving.value != null) {
            val x = event.changes.first().position.x
            // toPx uses the scope's density, and only the first change's x position is compared.
            if (x > RAIL_OPEN.toPx()) moving.value = null
        }
    }
}
