/*
 * Shows a dialog that offers a list of styles and then a few drawn titles for the chosen style.
 * Every piece of dialog state is a `MutableState` created once in `IdeaDialog` and passed by
 * reference to `IdeaDialogItem` and `IdeaDialogPick`, which write it through the `setIdea*`
 * helpers. A pick closes the list, records the label and card, clears the titles and calls
 * `drawIdeas`. "Autres idées" first adds the shown titles to `offered` and then calls `drawIdeas`
 * with that set.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import androidx.compose.foundation.lazy.LazyItemScope
import kotlinx.coroutines.CoroutineScope

/** Libellé du choix courant : « Pas de préférence » ou le libellé d'une fiche de style. */
internal fun ideaChoice(choice: MutableState<String>): String = choice.value

/**
 * `open` switches the dialog body between the style list and the drawn titles.
 */
internal fun setIdeaOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/**
 * The stored label is what each option row compares against to show itself as selected.
 */
internal fun setIdeaChoice(choice: MutableState<String>, value: String) {
    choice.value = value
}

/**
 * Changing the card also resets `offered`, which is remembered with `card.value` as a key.
 */
internal fun setIdeaCard(card: MutableState<StyleCard?>, value: StyleCard?) {
    card.value = value
}

/**
 * An empty list clears the poster row until new titles are written.
 */
internal fun setIdeaFilms(films: MutableState<List<Metadata>>, value: List<Metadata>) {
    films.value = value
}

/**
 * Dialogue « Idée » d'une bibliothèque : le choix d'un style parmi [cards] (ou pas de
 * préférence), puis quelques titres tirés au hasard, chacun ouvrant sa page par [onItem] ;
 * « Autres idées » tire à nouveau sans reproposer les titres déjà vus pour ce choix.
 */
@Composable
internal fun IdeaDialog(
    client: PlexClient,
    server: ServerEndpoint,
    section: LibrarySection,
    cards: List<StyleCard>,
    onItem: (Metadata) -> Unit,
    onClose: () -> Unit,
) {
    // Handed to `drawIdeas` and to each pick handler, so their work is bound to the dialog's
    // lifetime.
    val scope = rememberCoroutineScope()
    // Starts empty, so no option, not even "Pas de préférence", appears selected until one is
    // picked.
    val choice = remember { mutableStateOf("") }
    // The option list shows first; picking an option closes it and draws the titles.
    val open = remember { mutableStateOf(true) }
    val card = remember { mutableStateOf<StyleCard?>(null) }
    val films = remember { mutableStateOf(emptyList<Metadata>()) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    // Titres déjà proposés depuis le dernier choix.
    val offered = remember(choice.value, card.value) { mutableStateOf(emptySet<String>()) }
    // The leading null is the "Pas de préférence" option, followed by the style cards in their
    // given order.
    val options = remember(cards) { listOf<StyleCard?>(null) + cards }
    // Rebuilt on each recomposition, but it holds the same State objects, so rows always read the
    // current values.
    val item = IdeaDialogItem(options, scope, client, server, section, choice, open, card, films, busy, note)
    Modal(onClose) {
        Column(
            Modifier
                .width(640.dp)
                .heightIn(max = 700.dp)
                .background(Panel, RoundedCornerShape(10.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Txt("Une idée ?", size = 18.sp, weight = FontWeight.Bold)
            if (open.value) {
                Txt("Quel style ?", color = Muted)
                LazyColumn(Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Labels serve as the list keys, and `LazyColumn` requires keys to be unique,
                    // so option labels must differ.
                    items(
                        options.size,
                        key = IdeaDialogKeyIndex({ (it as StyleCard?)?.label ?: "Pas de préférence" }, options),
                        contentType = IdeaDialogContentTypeIndex(IdeaDialogNoContentType, options),
                    ) { index -> item(this, index) }
                }
            } else {
                // Reopens the list while keeping the drawn titles and note. Picking again then
                // replaces them.
                Btn("Style : ${ideaChoice(choice)}", Modifier.fillMaxWidth()) { setIdeaOpen(open, true) }
                when {
                    // While a search is running, its text replaces any note.
                    busy.value -> Txt("Recherche…", color = Accent)
                    note.value.isNotBlank() -> Txt(note.value, color = Muted)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    films.value.forEach { film ->
                        PosterCard(client, server, film, false, Modifier.width(170.dp)) { onItem(film) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Btn("Autres idées", primary = true, enabled = !busy.value) {
                        // Adds the titles currently shown to the excluded set. For example, after
                        // A, B, C and then D, E, the set is {A, B, C, D, E}.
                        offered.value = offered.value + films.value.map { it.ratingKey }
                        setIdeaFilms(films, emptyList())
                        // `offered.value` is read after the write above, so `drawIdeas` receives
                        // the updated set.
                        drawIdeas(scope, busy, note, films, card, client, server, section, offered.value)
                    }
                    Btn("Fermer", onClick = onClose)
                }
            }
        }
    }
}

/**
 * Draws one option row at an index into `items` (null meaning no preference) and gives it a pick
 * handler.
 */
private class IdeaDialogItem(
    private val items: List<StyleCard?>,
    private val scope: CoroutineScope,
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val section: LibrarySection,
    private val choice: MutableState<String>,
    private val open: MutableState<Boolean>,
    private val card: MutableState<StyleCard?>,
    private val films: MutableState<List<Metadata>>,
    private val busy: MutableState<Boolean>,
    private val note: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        val label = option?.label ?: "Pas de préférence"
        // Selection is decided by label equality with the current choice.
        val selected = label == ideaChoice(choice)
        val modifier = Modifier.fillMaxWidth()
        // The State objects are fixed for the dialog's lifetime, so only these keys can change the
        // handler.
        val onPick = remember(label, option, scope, client, server, section) {
            IdeaDialogPick(label, option, open, choice, card, films, scope, busy, note, client, server, section)
        }
        Btn(label, modifier, selected, onClick = onPick)
    }
}

private class IdeaDialogPick(
    private val label: String,
    private val option: StyleCard?,
    private val open: MutableState<Boolean>,
    private val choice: MutableState<String>,
    private val card: MutableState<StyleCard?>,
    private val films: MutableState<List<Metadata>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val section: LibrarySection,
) : () -> Unit {
    /**
     * The list is closed and the label and card are stored before drawing, so `drawIdeas` sees the
     * new card.
     */
    override fun invoke() {
        setIdeaOpen(open, false)
        setIdeaChoice(choice, label)
        setIdeaCard(card, option)
        // Films are cleared before drawIdeas runs, so results from the previous choice do not
        // linger.
        setIdeaFilms(films, emptyList()); drawIdeas(scope, busy, note, films, card, client, server, section)
    }
}

/**
 * Adapts a key function on items into the index-based key that `LazyColumn.items` expects.
 */
private class IdeaDialogKeyIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}

/**
 * Does the same as the key adapter, but for content types; here the wrapped function always
 * returns null.
 */
private class IdeaDialogContentTypeIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}

// Default content type: null for every item.
private object IdeaDialogNoContentType : (Any?) -> Nothing? {
    /**
     * Every item, including null, gives null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
