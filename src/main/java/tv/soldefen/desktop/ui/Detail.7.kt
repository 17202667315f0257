package tv.soldefen.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Libellé d'un nombre de canaux audio (vide pour 0). */
private fun channels(n: Int): String = when (n) {
    // Zero gives an empty label so callers can leave it out.
    0 -> ""
    1 -> "mono"
    2 -> "stéréo"
    6 -> "5.1"
    8 -> "7.1"
    else -> "$n canaux"
}

/**
 * Bouton « Bande-annonce » du détail. Au clic : cherche les bandes-annonces ([findTrailers]) ;
 * s'il y en a plusieurs, ouvre une modale de choix, sinon affiche un message sous le bouton.
 * L'état est local au composable et repart de zéro quand la fiche change (`meta.ratingKey`).
 */
@Composable
fun TrailerButton(
    client: PlexClient, server: ServerEndpoint, meta: Metadata,
    onPlayClip: (PlayRequest) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Null means no dialog is shown. Keying on ratingKey drops a pending choice when the item
    // changes.
    val options = remember(meta.ratingKey) { mutableStateOf<List<Metadata>?>(null) }
    // Demande de la bande-annonce en cours.
    val busy = remember(meta.ratingKey) { mutableStateOf(false) }
    // Retour utilisateur sous le bouton.
    val notice = remember(meta.ratingKey) { mutableStateOf("") }
    val msg = notice.value

    Btn(
        text = if (busy.value) "Bande-annonce…" else "Bande-annonce",
        enabled = !busy.value,
        onClick = remember(busy, scope, client, server, meta, notice, onPlayClip, options) {
            {
                // Rechecks busy because a second click can arrive before recomposition disables
                // the button, and that would launch a duplicate search.
                if (!busy.value) {
                    busy.value = true
                    notice.value = ""
                    scope.launch {
                        val trailers = findTrailers(client, server, meta)
                        // Busy is cleared before branching, so the button is enabled again whether
                        // the clip plays, the dialog opens or nothing is found.
                        busy.value = false
                        when {
                            trailers.isEmpty() -> notice.value = "Aucune bande-annonce"
                            // A single trailer plays directly, with no dialog.
                            trailers.size == 1 -> onPlayClip(
                                PlayRequest(server, trailers[0], meta),
                            )
                            else -> options.value = trailers
                        }
                    }
                }
            }
        },
    )
    if (msg.isNotBlank()) {
        Txt(msg, Modifier.padding(start = 4.dp), color = Signal, size = 13.sp)
    }
    // Choix quand il y en a plusieurs.
    options.value?.let { trailers ->
        ChoiceDialog(
            title = "Bandes-annonces",
            options = trailers.map(::trailerLabel),
            selected = -1,
            onSelect = remember(options, trailers, server, meta, onPlayClip) {
                { i -> onTrailerSelected(trailers, onPlayClip, options, server, meta, i) }
            },
            onDismiss = remember(options) { { options.value = null } },
        )
    }
}

/**
 * Extras de la fiche filtrés sur les bandes-annonces (extraType 1 ou type « trailer »). Les
 * entrées sans média sont complétées par la fiche complète ([PlexClient.metadata]) ; celles qui
 * restent sans média sont écartées. En cas d'erreur, la liste est vide.
 */
suspend fun findTrailers(client: PlexClient, server: ServerEndpoint, meta: Metadata): List<Metadata> =
    withContext(Dispatchers.IO) {
        // Any failure from either request yields an empty list, which shows the "no trailer"
        // notice.
        runCatching {
            client.extras(server, meta.ratingKey).filter { it.extraType == 1 || it.type == "trailer" }
                .map { light ->
                    if (light.media.isEmpty())
                        // If the full lookup returns null, the light entry is kept and then
                        // dropped by the media filter below.
                        client.metadata(server, light.ratingKey) ?: light
                    else light
                }
                .filter { it.media.isNotEmpty() }
        }
            .onFailure { Log.e("Bandes-annonces", it) }
            .getOrDefault(emptyList())
    }
