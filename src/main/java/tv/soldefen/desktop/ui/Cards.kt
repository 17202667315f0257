/*
 * Composables and helpers that draw media cards and a list dialog. PosterCard wraps the card body
 * in a context-menu area only when LocalCardMenu provides a menu, and the body then shows the item
 * after the menu's edits. The body uses one interaction source for hover and focus, and either one
 * enlarges the card, rings it and recolours its title. The image, status badges and progress bar
 * are stacked in one box. posterPath, cardTitle and cardSubtitle turn the item type into text and
 * image paths, and ChoiceDialog shows a modal list of buttons.
 */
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

// La carte d'image (affiche/paysage) avec ses pastilles de statut.
@Composable
fun PosterCard(
    client: PlexClient,
    server: ServerEndpoint,
    item: Metadata,
    wide: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // With no menu provided, the caller's modifier goes straight to the body; with a menu,
    // MenuArea takes it and the body gets a bare Modifier, so it is applied only once.
    val menu = LocalCardMenu.current
    val place = LocalPlace.current
    if (menu != null) {
        // Le menu contextuel reçoit les entrées propres à l'élément et à l'endroit ;
        // la carte affiche l'élément avec les modifications du menu appliquées.
        MenuArea(remember(menu, item, place) { { menu.entries(item, place) } }, modifier) {
            // The menu entries are built lazily by the remembered lambda, which is rebuilt only
            // when the menu, item or place changes.
            PosterCardBody(client, server, menu.edits.apply(item), wide, Modifier, onClick)
        }
    } else {
        PosterCardBody(client, server, item, wide, modifier, onClick)
    }
}

@Composable
private fun PosterCardBody(
    client: PlexClient,
    server: ServerEndpoint,
    item: Metadata,
    wide: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The same source feeds hoverable and clickable, so mouse hover and keyboard focus both set
    // lifted.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val lifted = hovered || focused
    val shape = RoundedCornerShape(6.dp)
    // Sources are recomputed only when the key, thumb or layout changes. Wide cards ask for
    // 400×225, a 16:9 size that matches the box ratio, and use art when thumb is blank.
    val sources = remember(item.ratingKey, item.thumb, wide) {
        if (wide) client.wideSources(server, item.thumb.ifBlank { item.art }, 400, 225)
        else client.thumbSources(server, posterPath(item))
    }
    Column(
        modifier = modifier
            // Inscrite au registre des cartes : refocusCard lui rend le focus au retour.
            .focusRequester(cardFocus(item.ratingKey))
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand),
    ) {
        // The border is always 2.5 dp wide and only its colour changes, so lifting never shifts
        // the layout; scale enlarges the drawing by 4% without resizing the slot.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(if (wide) 16f / 9f else 2f / 3f)
                .scale(if (lifted) 1.04f else 1f)
                .clip(shape)
                .border(2.5.dp, if (lifted) FocusRing else Color.Transparent, shape),
        ) {
            // Drawn in order, so the badges and the progress bar sit on top of the image.
            RemoteImage(sources, item.title, Modifier.fillMaxSize())
            Badges(item, Modifier.align(Alignment.TopEnd))
            Progress(item, Modifier.align(Alignment.BottomStart))
        }
        // Le titre ressort au survol ou au focus.
        Spacer(Modifier.height(6.dp))
        Txt(cardTitle(item), color = if (lifted) FocusRing else Paper, size = 13.sp, weight = FontWeight.SemiBold, lines = 1)
        Txt(cardSubtitle(item), color = Muted, size = 12.sp, lines = 1)
    }
}

// Affiche de la carte : celle de la série pour un épisode, ses propres visuels pour
// une saison, avec repli sur les parents puis la jaquette.
fun posterPath(item: Metadata): String = when (item.type) {
    "episode" -> item.grandparentThumb.ifBlank { item.parentThumb }.ifBlank { item.thumb }
    "season" -> item.thumb.ifBlank { item.parentThumb }.ifBlank { item.grandparentThumb }
    else -> item.thumb.ifBlank { item.parentThumb }
}

// Pastilles : les nouveautés d'abord, puis le libellé de la lecture
// (« Reste N » / « ✓ »).
@Composable
fun Badges(item: Metadata, modifier: Modifier) {
    // For example, leafCount 10 and viewedLeafCount 7 give "Reste 3". The first matching branch
    // wins, so a new-items count hides any watch status, and types not listed get no badge.
    val remaining = item.leafCount - item.viewedLeafCount
    when {
        // A movie or episode with a non-zero viewOffset gets no check mark even if viewCount > 0;
        // the progress bar shows it instead.
        item.added > 0 -> Mark("${item.added} ajouts", Signal, modifier)
        (item.type == "show" || item.type == "season") && item.leafCount > 0 && remaining == 0 -> Mark("✓", Accent, modifier)
        (item.type == "show" || item.type == "season") && item.viewedLeafCount > 0 && remaining > 0 -> Mark("Reste $remaining", Signal, modifier)
        (item.type == "movie" || item.type == "episode") && item.viewCount > 0 && item.viewOffset == 0L -> Mark("✓", Accent, modifier)
    }
}

@Composable
fun Mark(text: String, color: Color, modifier: Modifier) {
    Box(
        modifier
            .padding(6.dp)
            .background(Ink.copy(alpha = 0.85f), RoundedCornerShape(4.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) { Txt(text, color = color, size = 12.sp, weight = FontWeight.Bold) }
}

// Filet de progression en bas de la carte.
@Composable
fun Progress(item: Metadata, modifier: Modifier) {
    // No bar is drawn without both a positive offset and a positive duration, which also guards
    // the division.
    if (item.viewOffset <= 0 || item.duration <= 0) return
    // For example, offset 1,800,000 over duration 5,400,000 gives 0.333. coerceIn keeps an offset
    // past the duration at a full bar.
    val fraction = (item.viewOffset.toFloat() / item.duration).coerceIn(0f, 1f)
    Box(modifier.fillMaxWidth().height(4.dp).background(Ink.copy(alpha = 0.7f))) {
        // The inner box fills that fraction of the width over a dark track that always spans the
        // full width.
        Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(Signal))
    }
}

// Libellé sous la carte : la série pour un épisode, la série d'une saison qui a des
// ajouts, sinon le titre de l'élément.
fun cardTitle(item: Metadata): String = when (item.type) {
    "episode" -> item.grandparentTitle.ifBlank { item.title }
    "season" -> if (item.added > 0) item.parentTitle.ifBlank { item.title } else item.title
    else -> item.title
}

/**
 * listOfNotNull drops missing parts, so no stray " · " remains. An episode with parentIndex 2,
 * index 5 and title "Pilot" gives "S2 E5 · Pilot", or "S2 E5" if the title is blank. A show from
 * 2019 with 3 children gives "2019 · 3 saisons".
 */
fun cardSubtitle(item: Metadata): String = when (item.type) {
    "episode" -> listOfNotNull("S${item.parentIndex} E${item.index}", item.title.takeUnless { it.isBlank() })
        .joinToString(" · ")
    "season" -> when {
        // This pairs with cardTitle, which shows the parent title for a season with new items, so
        // the season number moves to the subtitle.
        item.added > 0 -> "Saison ${item.index}"
        // A season with no new items and no episodes gets an empty subtitle.
        item.leafCount > 0 -> if (item.leafCount > 1) "${item.leafCount} épisodes" else "1 épisode"
        else -> ""
    }
    "collection" -> listOfNotNull(
        "Saga",
        item.childCount.takeIf { it > 0 }?.let { if (it > 1) "$it films" else "1 film" },
    ).joinToString(" · ")
    "show" -> listOfNotNull(
        item.year.takeIf { it > 0 }?.toString(),
        item.childCount.takeIf { it > 0 }?.let { if (it > 1) "$it saisons" else "1 saison" },
    ).joinToString(" · ")
    else -> listOfNotNull(
        item.year.takeIf { it > 0 }?.toString(),
        item.duration.takeIf { it > 0 }?.let(::clock),
    ).joinToString(" · ")
}

// Dialogue de liste : un choix par ligne, l'option courante mise en avant.
@Composable
fun ChoiceDialog(
    title: String,
    choices: List<String>,
    selected: Int,
    onPick: (Int) -> Unit,
    onCancel: () -> Unit,
) {
    // Modal receives onCancel, and picking a choice does not call it, so the caller must close the
    // dialog in onPick.
    Modal(onCancel) {
        // The height is capped at 640 dp and the column scrolls, so long lists stay inside the
        // panel.
        Column(
            Modifier
                .width(560.dp)
                .heightIn(max = 640.dp)
                .background(Panel, RoundedCornerShape(10.dp))
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Txt(title, size = 18.sp, weight = FontWeight.Bold)
            // Only the button whose index equals selected is primary; a selected value out of
            // range highlights none. onPick receives the index, not the label.
            choices.forEachIndexed { index, label ->
                Btn(
                    label,
                    Modifier.fillMaxWidth(),
                    primary = index == selected,
                    onClick = { onPick(index) },
                )
            }
        }
    }
}
