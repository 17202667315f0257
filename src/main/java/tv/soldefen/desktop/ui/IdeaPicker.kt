package tv.soldefen.desktop.ui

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
