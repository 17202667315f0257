package tv.soldefen.desktop.ui

import java.io.File
import tv.soldefen.desktop.sys.DownloadFile
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Liste les fichiers à télécharger pour tous les épisodes d'une série/saison. */
internal suspend fun downloadAllFiles(
    item: Metadata,
    client: PlexClient,
    server: ServerEndpoint,
    root: File,
): List<DownloadFile> = runCatching {
    // Shows fetch every episode in one call; any other item lists its direct children.
    val eps = if (item.type == "show") client.allEpisodes(server, item.ratingKey)
    else client.children(server, item.ratingKey)
    // Entries without a non-blank part key are re-fetched; an episode still lacking one adds no
    // files.
    eps.filter { it.type == "episode" }.flatMap { ep0 ->
        val ep = if (ep0.media.any { m -> m.part.any { it.key.isNotBlank() } }) ep0
                 else client.metadata(server, ep0.ratingKey) ?: ep0
        ep.media.firstOrNull { m -> m.part.any { it.key.isNotBlank() } }?.let { m ->
            val part = m.part.first { it.key.isNotBlank() }
            // parentIndex 3 gives the folder "Saison 03".
            val folder = File(root, "Saison %02d".format(ep.parentIndex))
            filesFor(server, m, File(folder, originalName(part, fallbackName(ep))), fallbackName(ep))
        } ?: emptyList()
    }
}.onFailure { Log.e("Liste des épisodes à télécharger", it) }.getOrDefault(emptyList())
