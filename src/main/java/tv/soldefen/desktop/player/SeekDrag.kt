package tv.soldefen.desktop.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Primitive pointer réutilisable : suit un drag (down → moves → up) sur la barre de seek,
 * alimente [drag] (fraction courante, ou null hors drag), et appelle [onSeekTo] une seule
 * fois au relâchement.
 */
suspend fun AwaitPointerEventScope.awaitSeekDrag(
  onSeekTo: (Float) -> Unit,
  drag: MutableState<Float?>,
) {
  val down = awaitFirstDown()
  down.consume()
  // Clamped to 0..1 so a pointer beyond either end of the bar seeks to the start or end.
  var f = (down.position.x / size.width).coerceIn(0f, 1f)
  drag.value = f
  while (true) {
    val event = awaitPointerEvent()
    val change = event.changes.firstOrNull() ?: break
    f = (change.position.x / size.width).coerceIn(0f, 1f)
    drag.value = f
    change.consume()
    // The release event's position is applied before exiting, so the final seek uses where the
    // pointer lifted.
    if (!change.pressed) break
  }
  // Cleared before seeking so the bar stops showing the drag fraction.
  drag.value = null
  onSeekTo(f)
}
