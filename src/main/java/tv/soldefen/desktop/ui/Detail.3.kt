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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

// Draws one episode as a clickable row with its thumbnail, title, duration, summary and action buttons.
@Composable
private fun EpisodeRow(client: PlexClient, server: ServerEndpoint, episode: Metadata, onPlay: () -> Unit, onDetail: () -> Unit, onWatched: (Boolean) -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val lit = interaction.collectIsHoveredAsState().value || interaction.collectIsFocusedAsState().value
    // Hover and keyboard focus share one interaction source, so either one lights the row.
    val seen = episode.viewCount > 0 && episode.viewOffset == 0L
    // The indication is null because the background and border below carry the highlight instead.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (lit) Color.White.copy(0.07f) else Panel.copy(0.55f), RoundedCornerShape(8.dp))
            .border(2.dp, if (lit) FocusRing else Color.Transparent, RoundedCornerShape(8.dp))
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onPlay)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(240.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))) {
            // 400x225 is 16:9, matching the box's aspect ratio.
            RemoteImage(client.wideSources(server, episode.thumb, width = 400, height = 225), episode.title, Modifier.fillMaxSize())
            if (seen) Mark("\u2713", Accent, Modifier.align(Alignment.TopEnd))
            Progress(episode, Modifier.align(Alignment.BottomStart))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Txt("${episode.index}. ${episode.title}", color = if (lit) FocusRing else Paper, size = 16.sp, weight = FontWeight.SemiBold, lines = 1)
            // Zero durations are dropped, and the remaining time is floored at zero. Duration
            // 2700000 with offset 600000 gives clock(2100000). With neither part, the line is
            // empty.
            Txt(
                listOfNotNull(episode.duration.takeIf { it > 0 }?.let { d ->
                    clock(d)
                }, if (episode.viewOffset > 0L) {
                    "commenc\u00e9, reste ${clock((episode.duration - episode.viewOffset).coerceAtLeast(0L))}"
                } else null).joinToString(" \u00b7 "),
                color = Muted, size = 13.sp,
            )
            if (episode.summary.isNotBlank())
                Txt(episode.summary, color = Paper.copy(0.85f), size = 13.sp, lines = 3)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.End) {
            Btn("Fiche", onClick = onDetail)
            // Keyed on seen so the toggle always sends the opposite of the current state, not a
            // stale one.
            val toggle = remember(onWatched, seen) { { onWatched(!seen) } }
            Btn(if (seen) "Non vu" else "Vu", onClick = toggle)
        }
    }
}
