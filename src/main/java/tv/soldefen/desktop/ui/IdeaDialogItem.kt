package tv.soldefen.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

internal class IdeaDialogItem(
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
        // A null option is the no-preference entry, and its label is stored as the choice.
        val label = option?.label ?: "Pas de préférence"
        // The button is highlighted by label alone, so options that share a label highlight
        // together.
        val areEqual = label == ideaChoice(choice)
        val modifier = Modifier.fillMaxWidth()
        // The MutableStates are not remember keys, so the same state objects must be passed on
        // every recomposition.
        val function = remember(label, option, scope, client, server, section) {
            IdeaDialogPick(label, option, open, choice, card, films, scope, busy, note, client, server, section)
        }
        Btn(label, modifier, areEqual, onClick = function)
    }
}
