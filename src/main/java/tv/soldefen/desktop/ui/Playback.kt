/*
 * Single app-wide flag held in Compose state, so composables reading it recompose when it changes.
 */
package tv.soldefen.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Playback {
    var active: Boolean by mutableStateOf(false)
}
