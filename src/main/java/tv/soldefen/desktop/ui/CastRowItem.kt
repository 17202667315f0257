package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint

/**
 * One entry of the cast row: a circular portrait (or the initials when there is no
 * thumb), the person's name and, when known, the character played.
 * Hovering or focusing the entry highlights the ring and the name; clicking opens it.
 */
internal class CastRowItem(
    private val items: List<RoleItem>,
    private val opened: MutableState<RoleItem?>,
    private val client: PlexClient,
    private val server: ServerEndpoint,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, so the row's item count has to come from this same list
        // or this throws.
        val role = items[index]
        // One remembered source feeds both hoverable and clickable, so hover and keyboard focus
        // are read from the same place and survive recomposition.
        val interaction = remember { MutableInteractionSource() }
        val hovered by interaction.collectIsHoveredAsState()
        val keyboard by interaction.collectIsFocusedAsState()
        val emphasized = hovered || keyboard
        // indication is null, so there is no ripple; the ring and name colour are the only
        // feedback. remember(role) keeps the click lambda stable until the role changes.
        Column(
            Modifier
                .width(110.dp)
                .hoverable(interaction)
                .clickable(interaction, indication = null, onClick = remember(role) { CastRowOpenAction(role, opened) })
                .pointerHoverIcon(PointerIcon.Hand),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Splitting on single spaces leaves empty pieces where spaces repeat; the filter drops
            // them and blank pieces, so take(1) never meets an empty word. "Jean  Luc Picard" gives
            // "JL", and a blank tag gives "".
            val initials = role.tag.split(" ").filter { it.isNotBlank() }.take(2)
                .joinToString("", transform = remember { CastRowInitials() })
            Box(
                Modifier.size(96.dp).clip(CircleShape).background(Panel).border(
                    2.dp,
                    if (emphasized) FocusRing else Color.Transparent,
                    CircleShape,
                ),
                contentAlignment = Alignment.Center,
            ) {
                if (role.thumb.isNotBlank()) {
                    RemoteImage(
                        client.thumbSources(server, role.thumb),
                        initials,
                        Modifier.fillMaxSize(),
                    )
                } else {
                    Txt(initials, color = Muted, size = 22.sp, weight = FontWeight.Bold)
                }
            }
            Txt(
                role.tag,
                color = if (emphasized) FocusRing else Paper,
                size = 13.sp,
                weight = FontWeight.SemiBold,
                lines = 2,
            )
            // A blank character name leaves out the line entirely rather than showing an empty
            // one.
            if (role.role.isNotBlank()) {
                // The character played, shown under the name.
                Txt(role.role, color = Signal, size = 12.sp, lines = 2)
            }
        }
    }
}

private class CastRowInitials : (String) -> CharSequence {
    /**
     * Empty input gives an empty string; uppercasing may lengthen it, e.g. "ß" becomes "SS".
     */
    override fun invoke(word: String): CharSequence = word.take(1).uppercase()
}

/**
 * Click handler for a cast entry: marks the clicked role as the opened one.
 */
private class CastRowOpenAction(
    private val role: RoleItem,
    private val opened: MutableState<RoleItem?>,
) : () -> Unit {
    /**
     * Replaces any previously opened role; writing the state recomposes whatever reads it.
     */
    override fun invoke() {
        opened.value = role
    }
}
