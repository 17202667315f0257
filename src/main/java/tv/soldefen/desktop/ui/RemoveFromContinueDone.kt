package tv.soldefen.desktop.ui

import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Retire un titre de « Continuer à regarder ».
 * Si removeFromContinueWatching échoue : repli sur « marquer non vu ».
 */
internal suspend fun removeFromContinueDone(
    client: PlexClient, server: ServerEndpoint, item: Metadata,
): Result<Boolean> {
    // Any exception from the hide call, not only a refusal, triggers the fallback.
    val hidden = runCatching { client.removeFromContinueWatching(server, item.ratingKey) }
        .map { true }
    // True means hidden, false means marked unwatched instead; failure only when both calls fail.
    return hidden.fold(
        onSuccess = { Result.success(true) },
        onFailure = { err ->
            Log.i("removeFromContinueWatching refusé (${err.message}), titre marqué non vu")
            runCatching { client.setWatched(server, item.ratingKey, false) }
                .map { false }
        },
    )
}
