/*
 * Draws the collapsible side rail. Home and Search sit at the top, the library sections fill a
 * lazy list in the middle, and Server and Settings sit at the bottom. The rail uses the RAIL_OPEN
 * width while it is hovered, while a section is being moved, or while it holds focus in keyboard
 * mode. Each section row goes through RailItemContent, which wraps a RailEntry in a MenuArea and
 * turns the ↑/↓ actions into onMove calls with steps of -1 and 1. The lazy list keys each row by
 * its section key, and all rows share one content type.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint
import androidx.compose.foundation.lazy.LazyItemScope

/** Largeur du rail ouvert (survol, focus au clavier, déplacement d'une bibliothèque). */
internal val RAIL_OPEN = 240.dp

/** Largeur du rail replié : les icônes seules. */
internal val RAIL_CLOSED = 76.dp

/**
 * Rail latéral : Accueil, Recherche, les bibliothèques [sections] (menu « Déplacer » /
 * « Masquer »), le serveur (choix parmi ceux du compte) et les Réglages.
 */
@Composable
internal fun Rail(
    server: ServerEndpoint,
    sections: List<LibrarySection>,
    page: Page,
    moving: MutableState<String?>,
    keyboardMode: Boolean,
    sectionMenu: (LibrarySection) -> List<MenuEntry>,
    onMove: (String, Int) -> Unit,
    onPage: (Page) -> Unit,
    onSection: (LibrarySection) -> Unit,
    onServer: () -> Unit,
) {
    // One hover source for the whole column, so moving the pointer from one entry to another keeps
    // the rail open.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Uses hasFocus, so this is also true while any child entry holds focus.
    var focused by remember { mutableStateOf(false) }
    // For example, with keyboardMode false and focus inside but no hover, the rail is closed. With
    // moving set, it is open whatever else is true, which keeps the moving row's arrows visible.
    val open = hovered || moving.value != null || (keyboardMode && focused)
    // Only a Library page selects a section. On every other page this is null and no section is
    // highlighted.
    val selected = (page as? Page.Library)?.section?.key
    Column(
        Modifier
            .fillMaxHeight()
            .width(if (open) RAIL_OPEN else RAIL_CLOSED)
            .background(Panel)
            .hoverable(hover)
            .onFocusChanged { focused = it.hasFocus }
            .padding(vertical = 18.dp),
    ) {
        // The fixed entries are never moved, so they get moving = false and empty onUp/onDown
        // handlers.
        RailEntry("home", "Accueil", open, page == Page.Home, false, {}, {}) { onPage(Page.Home) }
        RailEntry("search", "Recherche", open, page == Page.Search, false, {}, {}) { onPage(Page.Search) }
        // Rebuilt on each recomposition, so every row reads the current moving key and open width.
        val content = RailItemContent(sections, moving.value, sectionMenu, open, selected, onMove, onSection)
        // weight(1f) gives the list all the remaining height, which keeps Server and Settings
        // pinned to the bottom.
        LazyColumn(Modifier.weight(1f).padding(vertical = 10.dp)) {
            // The item count, the key lookup and the content lookup all index the same sections
            // list, so every index stays within its bounds.
            items(
                sections.size,
                key = RailItemKey({ it.key }, sections),
                contentType = RailItemContentType(RailItemNoContentType, sections),
            ) { index -> with(content) { Content(index) } }
        }
        // The server entry is never drawn as selected. Its key "server" picks its look through
        // railLook.
        RailEntry("server", server.name, open, false, false, {}, {}, onServer)
        RailEntry("settings", "Réglages", open, page == Page.Settings, false, {}, {}) { onPage(Page.Settings) }
    }
}

/**
 * Une entrée du rail : l'icône de [railLook] et son tag, le [title] quand le rail est [open].
 * En déplacement ([moving]) : ↑/↓ (clavier ou flèches de l'entrée) la déplacent, Entrée, Échap
 * ou un clic la posent.
 */
@Composable
internal fun RailEntry(
    key: String,
    title: String,
    open: Boolean,
    selected: Boolean,
    moving: Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onClick: () -> Unit,
) {
    // The look is recomputed only when the key or the title changes.
    val look = remember(key, title) { railLook(key, title) }
    // One source feeds hover, focus and the clickable, so the hovered and focused flags read the
    // same interactions the click reports.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    val focus = remember { FocusRequester() }
    // When moving turns true, the row takes focus so its key handler receives the arrows. A failed
    // request is ignored.
    LaunchedEffect(moving) { if (moving) runCatching { focus.requestFocus() } }
    val lit = hovered || focused
    // The order sets the precedence: moving wins over hover or focus, which wins over selected.
    // For example, a selected row under the pointer is drawn in FocusRing.
    val color = when {
        moving -> Signal
        lit -> FocusRing
        selected -> Accent
        else -> Muted
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(if (lit || selected || moving) Paper.copy(alpha = 0.06f) else Color.Transparent)
            .onPreviewKeyEvent { e ->
                if (!moving || e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Outside moving mode, and for any event that is not a key-down, the handler
                // returns false and the key passes on. A handled key returns true, which consumes
                // it before the clickable further down the chain sees it.
                when (e.key) {
                    Key.DirectionUp -> { onUp(); true }
                    Key.DirectionDown -> { onDown(); true }
                    // Enter, numpad Enter and Escape all call onClick, the same action as a mouse
                    // click.
                    Key.Enter, Key.NumPadEnter, Key.Escape -> { onClick(); true }
                    else -> false
                }
            }
            .focusRequester(focus)
            .hoverable(source)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 32 dp box that holds the 24 dp icon at the top and the optional tag under it.
        Box(Modifier.size(32.dp)) {
            Canvas(Modifier.size(24.dp).align(Alignment.TopCenter)) { drawRailIcon(look.icon, color) }
            if (look.tag.isNotBlank()) {
                Txt(look.tag, Modifier.align(Alignment.BottomCenter), color = color, size = 8.sp, weight = FontWeight.Bold)
            }
        }
        // The title and the arrows are drawn only when the rail is open. The closed rail shows
        // icons and tags only.
        if (open) {
            Txt(title, Modifier.weight(1f), color = if (selected || lit) Paper else Muted, size = 15.sp, lines = 1)
            if (moving) {
                // Clickable arrows give the mouse the same onUp/onDown actions as the keyboard
                // arrows.
                Txt("↑", Modifier.clickable(onClick = onUp).padding(4.dp), color = Signal, size = 17.sp, weight = FontWeight.Bold)
                Txt("↓", Modifier.clickable(onClick = onDown).padding(4.dp), color = Signal, size = 17.sp, weight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The key function for the lazy list. Keys come from each section, so a row keeps its state when
 * the sections change order.
 */
private class RailItemKey(
    private val key: (LibrarySection) -> Any,
    private val items: List<LibrarySection>,
) : (Int) -> Any {
    /**
     * Maps a lazy list index to that section's key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * The content-type function for the lazy list. It looks up the section at the index and hands it
 * to the wrapped function.
 */
private class RailItemContentType(
    private val contentType: (LibrarySection) -> Any?,
    private val items: List<LibrarySection>,
) : (Int) -> Any? {
    /**
     * Maps a lazy list index to that section's content type, which may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Returns null for every item, so all rail items share one content type.
 */
private object RailItemNoContentType : (Any?) -> Nothing? {
    /**
     * Gives every rail row the same content type, so the lazy list can reuse any row's layout for
     * any other row.
     */
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Holds the values the section rows need from Rail, so the lazy item block only calls
 * Content(index).
 */
private class RailItemContent(
    private val items: List<LibrarySection>,
    private val moving: String?,
    private val sectionMenu: (LibrarySection) -> List<MenuEntry>,
    private val open: Boolean,
    private val selected: String?,
    private val onMove: (String, Int) -> Unit,
    private val onSection: (LibrarySection) -> Unit,
) {
    /**
     * Declared as an extension on LazyItemScope, so Rail calls it through with(content) inside the
     * items block.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index falls outside items, so the lazy list's item count must match
        // items.size.
        val section = items[index]
        // No context menu while a section is being moved
        val menuEntries = remember(moving, sectionMenu, section) {
            { if (moving == null) sectionMenu(section) else emptyList<MenuEntry>() }
        }
        // MenuArea receives a lambda, so the menu entries are built only when it asks for them.
        MenuArea(entries = menuEntries) {
            // onUp and onDown pass steps of -1 and 1 to onMove; each callback is remembered per
            // section, so RailEntry gets the same lambdas across recompositions.
            RailEntry(
                key = section.key,
                title = section.title,
                open = open,
                selected = section.key == selected,
                moving = section.key == moving,
                onUp = remember(onMove, section) { { onMove(section.key, -1) } },
                onDown = remember(onMove, section) { { onMove(section.key, 1) } },
                onClick = remember(onSection, section) { { onSection(section) } },
            )
        }
    }
}
