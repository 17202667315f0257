package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for one option: it closes the dialog, stores the label and card, and then reloads
 * the suggestions.
 */
internal class IdeaDialogPick(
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
    override fun invoke() {
        setIdeaOpen(open, false)
        setIdeaChoice(choice, label)
        setIdeaCard(card, option)
        // Films are cleared before drawIdeaDialog runs, so results from the previous choice do not
        // linger.
        setIdeaFilms(films, emptyList()); drawIdeaDialog(scope, busy, note, films, card, client, server, section)
    }
}
