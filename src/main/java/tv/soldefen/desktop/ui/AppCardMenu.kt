package tv.soldefen.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import javax.swing.SwingUtilities
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.sys.DownloadJob
import tv.soldefen.desktop.sys.Downloads
import tv.soldefen.desktop.sys.Log
import tv.soldefen.desktop.sys.safeFileName
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.desktop.sys.DownloadFile

/**
 * Le menu des cartes de l'interface : les entrées offertes selon l'endroit ([Place]) et leurs
 * actions sur [server]. Chaque action réussie est reportée dans [edits] (visible partout où les
 * cartes les lisent) puis signalée par [onChanged] ; un échec s'affiche par [notify].
 */
internal class ShellCardMenu(
    private val client: PlexClient,
    private val server: ServerEndpoint,
    private val scope: CoroutineScope,
    private val notify: (String) -> Unit,
    private val onOpen: (Metadata) -> Unit,
    private val onResume: (Metadata) -> Unit,
    private val onRate: (Metadata) -> Unit,
    private val onChanged: () -> Unit,
) : CardMenu {
    override val edits = CardEdits()

    /** La carte à qui rendre le focus au retour (ratingKey). */
    var returnKey: String? = null
        private set

    override fun open(item: Metadata, place: Place) {
        rememberReturn(item, place)
        onOpen(item)
    }

    override fun rememberReturn(item: Metadata, place: Place) {
        returnKey = item.ratingKey
    }

    override fun entries(item: Metadata, place: Place): List<MenuEntry> {
        // Le libellé suit l'état affiché, retouches du menu comprises.
        val shown = edits.apply(item)
        val seen = isWatched(shown)
        val key = item.ratingKey
        return buildList {
            if ((item.type == "movie" || item.type == "episode") && shown.viewOffset > 0) {
                add(MenuEntry("Reprendre / Depuis le début") { onResume(shown) })
            }
            add(MenuEntry(if (seen) "Marquer non vu" else "Marquer vu") {
                act("Vu / non vu", { setWatched(client, server, item, !seen) }) { edits.setWatched(key, !seen) }
            })
            if (place == Place.CONTINUE) add(MenuEntry("Retirer de Continuer à regarder") {
                act("Retrait de Continuer à regarder", { removeFromContinue(client, server, item).getOrThrow() }) {
                    edits.remove(Place.CONTINUE, key)
                }
            })
            if (place == Place.AGAIN) add(MenuEntry("Retirer de Regarder à nouveau") {
                act("Retrait de Regarder à nouveau", { removeFromAgain(client, server, item) }) { edits.remove(Place.AGAIN, key) }
            })
            when (item.type) {
                // Une entrée par version quand il y en a plusieurs.
                "movie", "episode" -> {
                    val versions = item.media.filter { m -> m.part.any { it.key.isNotBlank() } }
                    if (versions.size < 2) add(MenuEntry("Télécharger") { download { startItemDownload(client, server, item) } })
                    else versions.forEachIndexed { i, m ->
                        add(MenuEntry("Télécharger · ${versionLabel(m)}") { download { startItemDownload(client, server, item, i) } })
                    }
                }
                "show", "season" -> add(MenuEntry("Télécharger") { download { startFolderDownload(client, server, item) } })
            }
            if (VoterAccount.voter.isNotBlank()) add(MenuEntry("Noter…") { onRate(item) })
            add(MenuEntry("Supprimer", danger = true) {
                act("Suppression", { deleteShellItem(client, server, item) }) { edits.delete(key) }
            })
        }
    }

    /** [call] sur le réseau, puis [done] en cas de succès ; un échec est journalisé et affiché. */
    private fun act(what: String, call: suspend () -> Unit, done: () -> Unit) {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { call() } }
                .onSuccess { done(); onChanged() }
                .onFailure { Log.e(what, it); notify("$what : échec (${it.message ?: it.javaClass.simpleName}).") }
        }
    }

    private fun download(start: suspend () -> DownloadJob?) {
        scope.launch {
            runCatching { start() }
                .onFailure { Log.e("Téléchargement", it); notify("Téléchargement impossible : ${it.message}.") }
        }
    }
}

/**
 * Télécharge un film ou un épisode (sa version [version] parmi celles qui ont un fichier) dans le
 * fichier choisi par [ask], ses sous-titres externes à côté. Null si l'utilisateur annule.
 */
internal suspend fun startItemDownload(
    client: PlexClient,
    server: ServerEndpoint,
    item: Metadata,
    version: Int = 0,
    ask: (String) -> File? = ::askSaveFile,
): DownloadJob? {
    val full = withContext(Dispatchers.IO) { fetchFullItem(client, server, item) }
        ?: throw IOException("fiche de « ${item.title} » introuvable")
    val media = full.media.filter { m -> m.part.any { it.key.isNotBlank() } }.getOrNull(version)
        ?: throw IOException("aucun fichier pour « ${full.title} »")
    val name = fallbackName(full)
    val file = onAwt { ask(originalName(media.part.first { it.key.isNotBlank() }, name)) } ?: return null
    return DownloadJob(name, filesFor(server, media, file, name), server.accessToken, file.parentFile).also(Downloads::start)
}

/**
 * Télécharge tous les épisodes d'une série ou d'une saison dans un dossier au nom de la série,
 * créé dans le dossier choisi par [ask] (« Saison NN » dedans). Null si l'utilisateur annule.
 */
internal suspend fun startFolderDownload(
    client: PlexClient,
    server: ServerEndpoint,
    item: Metadata,
    ask: (String) -> File? = ::askFolder,
): DownloadJob? {
    val show = if (item.type == "season") item.parentTitle.ifBlank { item.title } else item.title
    val title = if (item.type == "season") "$show - ${item.title}" else show
    val root = onAwt { ask("Dossier où télécharger « $title »") } ?: return null
    val folder = File(root, safeFileName(show))
    val files = withContext(Dispatchers.IO) { episodeFiles(item, client, server, folder) }
    if (files.isEmpty()) throw IOException("aucun épisode à télécharger pour « $title »")
    return DownloadJob(title, files, server.accessToken, folder).also(Downloads::start)
}

/**
 * [block] (un sélecteur modal) sur le fil AWT, lancé hors d'une coroutine : sa boucle d'événements
 * modale ne doit pas s'ouvrir au milieu d'une reprise de coroutine de Compose.
 */
private suspend fun <T> onAwt(block: () -> T): T = withContext(Dispatchers.IO) {
    var out: Result<T>? = null
    SwingUtilities.invokeAndWait { out = runCatching(block) }
    out!!.getOrThrow()
}

/** Registre des cartes affichées (ratingKey → focus), pour [refocusCard]. */
private val cards = ConcurrentHashMap<String, FocusRequester>()

/** Le focus de la carte [ratingKey], inscrit au registre tant qu'elle est affichée. */
@Composable
internal fun cardFocus(ratingKey: String): FocusRequester {
    val focus = remember(ratingKey) { FocusRequester() }
    DisposableEffect(ratingKey, focus) {
        cards[ratingKey] = focus
        onDispose { cards.remove(ratingKey, focus) }
    }
    return focus
}

/** Rend le focus à la carte [ratingKey] dès qu'elle est de nouveau affichée (au plus ~1 s). */
suspend fun refocusCard(ratingKey: String) {
    repeat(20) {
        val focus = cards[ratingKey]
        if (focus != null && runCatching { focus.requestFocus() }.isSuccess) return
        delay(50)
    }
}

/**
 * Errors from the client call are not caught here; they reach the caller.
 */
private suspend fun setWatched(client: PlexClient, server: ServerEndpoint, item: Metadata, value: Boolean) {
    client.setWatched(server, item.ratingKey, value)
}

/** Sort un titre d'"Regarder à nouveau" : marqué non vu. */
private suspend fun removeFromAgain(client: PlexClient, server: ServerEndpoint, item: Metadata) {
    // Clearing the watched flag is what takes the title off that list.
    client.setWatched(server, item.ratingKey, false)
}

/**
 * Retire un titre de « Continuer à regarder ».
 * Si removeFromContinueWatching échoue : repli sur « marquer non vu ».
 */
private suspend fun removeFromContinue(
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

/** Liste les fichiers à télécharger pour tous les épisodes d'une série/saison. */
private suspend fun episodeFiles(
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
    eps.filter { it.type == "episode" }.flatMap { listed ->
        val ep = if (listed.media.any { m -> m.part.any { it.key.isNotBlank() } }) listed
                 else client.metadata(server, listed.ratingKey) ?: listed
        ep.media.firstOrNull { m -> m.part.any { it.key.isNotBlank() } }?.let { m ->
            val part = m.part.first { it.key.isNotBlank() }
            // parentIndex 3 gives the folder "Saison 03".
            val folder = File(root, "Saison %02d".format(ep.parentIndex))
            filesFor(server, m, File(folder, originalName(part, fallbackName(ep))), fallbackName(ep))
        } ?: emptyList()
    }
}.onFailure { Log.e("Liste des épisodes à télécharger", it) }.getOrDefault(emptyList())

/** Re-fetch l'item complet (null en cas d'échec). */
private suspend fun fetchFullItem(client: PlexClient, server: ServerEndpoint, item: Metadata): Metadata? =
    runCatching { client.metadata(server, item.ratingKey) }.getOrNull()
