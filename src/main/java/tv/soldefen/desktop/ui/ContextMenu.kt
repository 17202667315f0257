/*
 * Provides right-click and keyboard context menus for desktop Compose content, plus helpers that
 * map a shelf title to a Place and decide whether a media item counts as watched. MenuArea wraps
 * its content and listens for a secondary-button press, the Menu key or Shift+F10. At that moment
 * it calls the entries supplier and stores the result with an anchor offset. While that anchor is
 * non-null it composes MenuPopup, which positions itself inside the window, takes focus and keeps
 * one active index moved by both arrow keys and mouse hover. Enter, Space or a click goes through
 * runEntry, which closes the menu before running the entry's action.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import tv.soldefen.plex.model.Metadata
import java.awt.event.KeyEvent.VK_CONTEXT_MENU

// --- Contexte ambiant ---

// Où l'élément courant s'affiche (rangée "Continuer à regarder",
// "Regarder à nouveau" ou autre).
internal val LocalPlace = compositionLocalOf { Place.OTHER }

// Le menu de carte de l'élément courant. Null par défaut.
internal val LocalCardMenu = compositionLocalOf<CardMenu?> { null }

/**
 * Matching is by suffix, so a title with any prefix before the exact phrase still matches; any
 * other title falls back to Place.OTHER.
 */
internal fun placeOf(shelfTitle: String) = when {
    shelfTitle.endsWith("Continuer à regarder") -> Place.CONTINUE
    shelfTitle.endsWith("Regarder à nouveau") -> Place.AGAIN
    else -> Place.OTHER
}

// Une série/saison n'est regardée que quand toutes ses feuilles le sont.
internal fun isWatched(item: Metadata): Boolean =
    when (item.type) {
        "show", "season" -> item.leafCount > 0 && item.viewedLeafCount >= item.leafCount
        else -> item.viewCount > 0 && item.viewOffset == 0L
    }

// --- Surface & overlay ---

// Zone où un clic droit (souris) ou la touche Menu / Maj+F10 (clavier)
// ouvre un menu : au point du clic, ou au centre de la zone au clavier.
// Le clic droit est intercepté en passe Initial puis consommé.
@Composable
internal fun MenuArea(
    entries: () -> List<MenuEntry>,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Menu anchor in this Box's local pixels; null means no menu is shown.
    var at by remember { mutableStateOf<IntOffset?>(null) }
    // Snapshot of the entries taken when the menu opened, so the popup does not call the supplier
    // again while it is open.
    var list by remember { mutableStateOf<List<MenuEntry>>(emptyList()) }
    // Last measured size of the Box, needed to centre a keyboard-opened menu.
    var size by remember { mutableStateOf(IntSize.Zero) }

    // The supplier is called only on invocation; an empty result leaves the menu closed and keeps
    // any previous state untouched.
    fun open(point: IntOffset) {
        val built = entries()
        if (built.isNotEmpty()) {
            list = built
            at = point
        }
    }

    Box(
        modifier
            .onSizeChanged { size = it }
            .pointerInput(entries) {
                // The key is the entries lambda, so a new lambda instance restarts this loop with
                // the new supplier.
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees the event before the children do, so the
                        // right-click is claimed before inner clickables react.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                            val p = event.changes.first().position
                            // Consuming every change hides the secondary press from children and
                            // from later passes.
                            event.changes.forEach { it.consume() }
                            open(IntOffset(p.x.toInt(), p.y.toInt()))
                        }
                    }
                }
            }
            .onKeyEvent { e ->
                // 525 : code natif de la touche Menu (VK_CONTEXT_MENU).
                val menuKey = e.key.nativeKeyCode == VK_CONTEXT_MENU ||
                    (e.key == Key.F10 && e.isShiftPressed)
                // Only KeyDown opens the menu, so the matching KeyUp does not open it a second
                // time. The event bubbles here only from a focused element inside the Box.
                if (e.type == KeyEventType.KeyDown && menuKey) {
                    // Example: a 300x180 area opens the menu at (150, 90).
                    open(IntOffset(size.width / 2, size.height / 2))
                    true
                } else {
                    // Unhandled keys keep propagating to ancestors.
                    false
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // The popup is composed after the content, and its onClose clears the anchor, which
        // removes it on the next recomposition.
        at?.let { anchor ->
            MenuPopup(anchor, list, onClose = { at = null })
        }
    }
}

/**
 * Draws the menu in a focusable Popup at the anchor and keeps an active index that is shared by
 * keyboard and hover. Activations are routed to runEntry.
 */
@Composable
private fun MenuPopup(
    at: IntOffset,
    entries: List<MenuEntry>,
    onClose: () -> Unit,
) {
    // Positionné au point d'invocation, puis réajusté pour tenir dans la
    // fenêtre.
    val provider = remember(at) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // The anchor is relative to the MenuArea, so the area's window position is added
                // to it.
                var x = anchorBounds.left + at.x
                var y = anchorBounds.top + at.y
                // Horizontal overflow flips the menu to the left of the point. Example: window 800
                // wide, popup 220, x 700 gives 920 > 800, so x becomes 480.
                if (x + popupContentSize.width > windowSize.width) {
                    x = (x - popupContentSize.width).coerceAtLeast(0)
                }
                // Vertical overflow slides the menu up until its bottom edge touches the window
                // edge. Example: window 600 high, popup 300, y 500 gives y 300.
                if (y + popupContentSize.height > windowSize.height) {
                    // Entier à l'écran.
                    y = (windowSize.height - popupContentSize.height).coerceAtLeast(0)
                }
                return IntOffset(x, y)
            }
        }
    }
    // Indices of enabled entries, recomputed on each recomposition; keyboard navigation visits
    // only these.
    val usable = entries.indices.filter { entries[it].enabled }
    // -1 means no entry is active, which is the state when the menu opens.
    var current by remember { mutableIntStateOf(-1) }
    val focus = remember { FocusRequester() }

    // Runs once per popup. Any exception from requestFocus is swallowed so that a failed focus
    // request does not abort the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Popup(
        popupPositionProvider = provider,
        onDismissRequest = onClose,
        properties = PopupProperties(focusable = true),
    ) {
        // onPreviewKeyEvent : les flèches déplacent l'entrée active,
        // Entrée / Espace la déclenchent, Échap / Retour arrière ferment.
        val onPreviewKey: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = { e ->
            if (e.type != KeyEventType.KeyDown) {
                false
            } else {
                when (e.key) {
                    Key.DirectionDown -> {
                        // Moves to the next usable index, wrapping to the first. Example: usable
                        // [0, 2, 3] with current 3 goes to 0; with no usable entry the result is
                        // -1.
                        current = usable.firstOrNull { it > current } ?: usable.firstOrNull() ?: -1
                        true
                    }

                    Key.DirectionUp -> {
                        // From -1 no index is smaller, so the first Up lands on the last usable
                        // entry.
                        current = usable.lastOrNull { it < current } ?: usable.lastOrNull() ?: -1
                        true
                    }

                    Key.Enter, Key.NumPadEnter, Key.Spacebar -> {
                        // With no active entry, runEntry does nothing, but the key is still
                        // consumed.
                        runEntry(entries, onClose, current)
                        true
                    }

                    Key.Escape, Key.Backspace -> {
                        onClose()
                        true
                    }

                    else -> false
                }
            }
        }

        // The focus requester, focusable and key handler sit on the same Column, so keys reach
        // onPreviewKey while the Column holds focus.
        Column(
            modifier = Modifier
                .widthIn(min = 220.dp, max = 380.dp)
                .background(Color(0xFF232A33), RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(8.dp))
                .padding(vertical = 5.dp)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent(onPreviewKey)
        ) {
            entries.forEachIndexed { index, entry ->
                // Focus gardé dans la Column ; on suit le survol pour piloter
                // l'état actif, et le clic déclenche l'action.
                val source = remember { MutableInteractionSource() }
                // hoverable and clickable share this source, so hover from either one shows up
                // here.
                val hovered by source.collectIsHoveredAsState()
                // Hovering a disabled entry leaves the active index where it was.
                LaunchedEffect(hovered) { if (hovered && entry.enabled) current = index }
                // A disabled entry is never lit, even if current points at it.
                val lit = entry.enabled && current == index
                // indication is null, so the only feedback is the lit background below.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(if (lit) FocusRing.copy(alpha = 0.18f) else Color.Transparent)
                        .hoverable(source)
                        .clickable(
                            interactionSource = source,
                            indication = null,
                            enabled = entry.enabled,
                            onClick = { runEntry(entries, onClose, index) },
                        )
                        .pointerHoverIcon(if (entry.enabled) PointerIcon.Hand else PointerIcon.Default)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Txt(
                        entry.label,
                        color = when {
                            // Disabled styling wins over danger, and danger wins over the lit
                            // colour; a lit danger entry keeps the Danger colour but still
                            // switches to semi-bold.
                            !entry.enabled -> Muted.copy(alpha = 0.6f)
                            entry.danger -> Danger
                            lit -> FocusRing
                            else -> Paper
                        },
                        size = 14.sp,
                        weight = if (lit) FontWeight.SemiBold else FontWeight.Normal,
                        lines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Ignores -1, out-of-range and disabled indices. Otherwise it closes the menu first and then runs
 * the action, so the action runs with the anchor already cleared.
 */
private fun runEntry(entries: List<MenuEntry>, onClose: () -> Unit, index: Int) {
    val entry = entries.getOrNull(index) ?: return
    if (!entry.enabled) return
    onClose()
    entry.action()
}
