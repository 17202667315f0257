package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.model.RoleItem

/**
 * Click handler for a cast entry: marks the clicked role as the opened one.
 */
internal class CastRowOpenAction(
    private val role: RoleItem,
    private val opened: MutableState<RoleItem?>,
) : Function0<Unit> {
    /**
     * Replaces any previously opened role; writing the state recomposes whatever reads it.
     */
    override fun invoke() {
        opened.value = role
    }
}
