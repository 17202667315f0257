package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

private class IdeaPicker(
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val section: LibrarySection,
    private val chosen: StyleCard?,
    private val before: Set<String>,
) {
    suspend operator fun invoke(): List<Metadata> {
        // Any failure is logged under the "Idée TV" tag and turned into an empty list, so invoke
        // never throws.
        return runCatching { pickIdeas(client, server, section.key, chosen, before) }.getOrElse { t ->
            Log.e("Idée TV", t)
            emptyList()
        }
    }
}

/** Nombre de titres proposés à chaque tirage. */
private const val IDEA_COUNT = 3

/**
 * Quelques titres de la section tirés au hasard, du style [chosen] s'il y en a un, sans ceux déjà
 * proposés ([before], par ratingKey). Vide quand tout a déjà été proposé. Appel bloquant.
 */
internal fun pickIdeas(
    client: PlexClient,
    server: ServerEndpoint,
    sectionKey: String,
    chosen: StyleCard?,
    before: Set<String>,
): List<Metadata> {
    val pool = if (chosen != null) client.itemsByGenre(server, sectionKey, chosen.keys) else client.items(server, sectionKey)
    return pool.filter { it.ratingKey !in before }.shuffled().take(IDEA_COUNT)
}

/**
 * Tire des idées pour la fiche [card] (null = pas de préférence) dans [scope] : [busy] pendant la
 * recherche, puis les titres dans [films], ou un mot dans [note] s'il n'y en a aucun. [before] :
 * les titres déjà proposés pour ce choix.
 */
internal fun drawIdeas(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
    films: MutableState<List<Metadata>>,
    card: MutableState<StyleCard?>,
    client: PlexClient,
    server: ServerEndpoint,
    section: LibrarySection,
    before: Set<String> = emptySet(),
) {
    val chosen = card.value
    busy.value = true
    note.value = ""
    scope.launch {
        val picked = withContext(Dispatchers.IO) { IdeaPicker(client, server, section, chosen, before)() }
        setIdeaFilms(films, picked)
        // IdeaPicker turns failures into an empty list too, so one note covers both.
        note.value = if (picked.isEmpty()) "Aucune autre idée pour ce choix." else ""
        busy.value = false
    }
}
