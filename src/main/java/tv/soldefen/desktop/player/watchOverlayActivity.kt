package tv.soldefen.desktop.player

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Loops forever; only cancellation of the pointer-input coroutine ends it.
 */
suspend fun AwaitPointerEventScope.watchOverlayActivity(onActivity: () -> Unit) {
    while (true) {
        awaitPointerEvent() // chaque événement pointeur signale une activité
        onActivity()
    }
}
