/*
 * The signed-in shell keeps the current page and a back stack of earlier pages, shows the page
 * that matches, and draws the rail, banners, dialogs and the player on top. Pages reach shared
 * behaviour through the card menu provided as LocalCardMenu and through callbacks that change the
 * shell's state. Two counters drive reloads: refresh makes pages fetch again, and libraries makes
 * the visible sections be read again from the store. Switching server loads the new server's
 * sections first, then saves the choice and hands a new Stage.Ready to onReady. The helpers below
 * load sections, prepare the next episode and exit once downloads have stopped.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.player.Choices
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.desktop.player.PlayerScreen
import tv.soldefen.desktop.sys.Downloads
import tv.soldefen.desktop.sys.Log
import tv.soldefen.desktop.sys.UpdateOffer
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.desktop.sys.Updater
import androidx.compose.runtime.MutableState
import tv.soldefen.desktop.player.Tracks
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

/**
 * L'interface une fois connecté à [ready] : le rail, la page en cours (avec son historique), le
 * lecteur, le menu des cartes, les téléchargements, la bannière de mise à jour et les avis.
 * [onReady] reçoit l'état d'un autre serveur choisi ; [onSignOut] ramène à la connexion.
 */
@Composable
internal fun AppShell(
    client: PlexClient,
    store: SettingsStore,
    window: ComposeWindow,
    ready: Stage.Ready,
    onReady: (Stage.Ready) -> Unit,
    onSignOut: () -> Unit,
) {
    val server = ready.server
    val serverId = server.clientIdentifier
    val clientId = remember { store.clientId() }
    val scope = rememberCoroutineScope()
    // The page and its history are keyed on serverId, so a server switch starts again on Home with
    // an empty history.
    var page by remember(serverId) { mutableStateOf<Page>(Page.Home) }
    val before = remember(serverId) { mutableStateListOf<Page>() }
    // Incremented after a card menu change or when the player closes; pages take it as input so
    // they can reload.
    var refresh by remember { mutableIntStateOf(0) }
    // A blank notice means none is shown, and dismissing the notice sets it back to blank.
    var notice by remember { mutableStateOf("") }
    // Relu après chaque changement des bibliothèques masquées ou de leur ordre.
    var libraries by remember { mutableIntStateOf(0) }
    // Read again whenever ready changes or the libraries counter is bumped by hiding, moving or
    // editing sections.
    val shown = remember(ready, libraries) { shownSections(store, serverId, ready.sections) }
    val catalog = remember(serverId, shown) { Catalog() }
    var query by remember { mutableStateOf("") }
    // Holds the key of the section being moved in the rail, or null when no move is in progress.
    val moving = remember { mutableStateOf<String?>(null) }
    // Becomes true on any key press and is also passed to dismissOnPointer together with moving.
    val keyboardMode = remember { mutableStateOf(false) }
    var ask by remember { mutableStateOf<ResumeAsk?>(null) }
    var rating by remember { mutableStateOf<Metadata?>(null) }
    // A non-null queue shows PlayerScreen above everything else.
    var playing by remember { mutableStateOf<List<PlayRequest>?>(null) }
    var offer by remember { mutableStateOf<UpdateOffer?>(null) }
    var choosingServer by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // The current page is pushed onto the history before it is replaced, so back() can return to
    // it.
    fun go(next: Page) {
        before += page
        page = next
    }

    // Built once per server; its callbacks write into this shell's state.
    val menu = remember(serverId) {
        ShellCardMenu(
            client, server, scope,
            notify = { notice = it },
            onOpen = { go(pageOf(it)) },
            onResume = { ask = ResumeAsk(it) },
            onRate = { rating = it },
            onChanged = { refresh++ },
        )
    }

    fun openItem(item: Metadata) {
        // Records the opened item so that back() can later refocus its card through
        // menu.returnKey.
        menu.rememberReturn(item, Place.OTHER)
        go(pageOf(item))
    }

    // Retour : la bibliothèque ferme d'abord sa fiche de style ou revient à l'onglet quitté.
    fun back() {
        // The local copy lets the smart cast work on the delegated page variable.
        val p = page
        if (p is Page.Library && p.state.back()) return
        // With an empty history, removeLastOrNull gives null and back() does nothing.
        page = before.removeLastOrNull() ?: return
        menu.returnKey?.let { scope.launch { refocusCard(it) } }
    }

    // Les entrées du rail repartent de l'accueil : un retour y ramène.
    fun rail(next: Page) {
        // The history is reset: rail(Page.Library(x)) leaves it as [Home], so a single back
        // returns to Home, while rail(Home) leaves it empty.
        before.clear()
        if (next != Page.Home) before += Page.Home
        page = next
        moving.value = null
    }

    // Un titre entamé demande « Reprendre / Depuis le début » quand [fromStart] est null.
    fun play(item: Metadata, fromStart: Boolean?, choices: Choices?) {
        // When fromStart is null and the offset is 0, no dialog is shown and playback starts from
        // the beginning through fromStart ?: true.
        if (fromStart == null && item.viewOffset > 0) {
            ask = ResumeAsk(item)
            return
        }
        scope.launch {
            // The request is prepared on the IO dispatcher; a failure is logged and shown as a
            // notice and leaves playing unchanged.
            runCatching { withContext(Dispatchers.IO) { appPlayRequest(client, ready, clientId, item, fromStart ?: true, choices, store) } }
                .onSuccess { playing = it }
                .onFailure { Log.e("Lecture de ${item.title}", it); notice = "Lecture impossible : ${it.message}" }
        }
    }

    // Toute la série en une file : chaque épisode préparé dans l'ordre.
    fun playAll(episodes: List<Metadata>) {
        scope.launch {
            // Every episode is prepared inside one runCatching, so a single failure drops the
            // whole queue; an empty result does not open the player.
            runCatching { withContext(Dispatchers.IO) { episodes.flatMap { appPlayRequest(client, ready, clientId, it, true, null, store) } } }
                .onSuccess { if (it.isNotEmpty()) playing = it }
                .onFailure { Log.e("Lecture de la série", it); notice = "Lecture impossible : ${it.message}" }
        }
    }

    fun switchServer(target: ServerEndpoint) {
        // Choosing the server already in use does nothing.
        if (target.clientIdentifier == serverId) return
        scope.launch {
            // loadLibraries may replace the value with the address that answered, and that address
            // is the one saved and passed on.
            val reached = mutableStateOf(target)
            val sections = withContext(Dispatchers.IO) { loadLibraries(client, reached) }
            // Null covers both an unreachable server and a failed request.
            if (sections == null) {
                notice = "Le serveur ${target.name} ne répond pas."
                return@launch
            }
            // The choice is only saved after the sections loaded, so a failed switch keeps the
            // stored server.
            store.saveServer(target.clientIdentifier)
            store.saveLastServer(reached.value)
            // The entry equal to target in the server list is swapped for the reached endpoint;
            // the other entries stay as they were.
            onReady(Stage.Ready(reached.value, ready.servers.map { if (it == target) reached.value else it }, sections))
        }
    }

    val sectionMenu: (LibrarySection) -> List<MenuEntry> = { section ->
        listOf(
            MenuEntry("Déplacer") { moving.value = section.key },
            MenuEntry("Masquer") {
                // Hiding bumps libraries so that shown is recomputed; if the hidden library is
                // open, the rail goes back to Home.
                hideSection(store, serverId, section.key)
                libraries++
                if ((page as? Page.Library)?.section?.key == section.key) rail(Page.Home)
            },
        )
    }

    // Demande de lecture venue d'une page (CardMenu.resume + openGen).
    LaunchedEffect(CardMenu.openGen.intValue) {
        // The pending item is cleared right after it is read, so the same request is played only
        // once; a null item means nothing is pending.
        val item = CardMenu.resume.value ?: return@LaunchedEffect
        CardMenu.resume.value = null
        // Passing null for fromStart lets a partly watched title raise the resume dialog.
        play(item, null, null)
    }
    LaunchedEffect(Unit) {
        // Runs once for the life of this shell and only when autoUpdate is on; a failed check
        // gives null, and no banner is shown.
        if (store.all().autoUpdate) offer = withContext(Dispatchers.IO) { checkUpdateOrNull() }
    }
    // Le clavier garde une cible : la page reprend le focus quand elle change.
    LaunchedEffect(page) { runCatching { focus.requestFocus() } }

    // The preview handler returns false, so key presses still reach the focused children before
    // the back handling below.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink)
            .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown) keyboardMode.value = true; false }
            .onKeyEvent { e ->
                // Échap / Retour arrière : page précédente.
                val isBack = e.type == KeyEventType.KeyDown && (e.key == Key.Escape || e.key == Key.Backspace)
                if (isBack) back()
                // Only Escape and Backspace are consumed; every other key passes on.
                isBack
            }
            .pointerInput(Unit) { awaitPointerEventScope { dismissOnPointer(keyboardMode, moving) } }
            .focusRequester(focus)
            .focusable(),
    ) {
        // The card menu reaches every page and the rail through LocalCardMenu.
        CompositionLocalProvider(LocalCardMenu provides menu) {
            Box(Modifier.fillMaxSize().padding(start = RAIL_CLOSED)) {
                // key(page) gives each page its own composition, so remembered state is not
                // carried from one page to the next.
                key(page) {
                    when (val p = page) {
                        Page.Home -> HomePage(client, server, shown, refresh, ::openItem)
                        is Page.Library -> LibraryPage(client, server, p.section, p.state, store, ::openItem)
                        is Page.Movie -> MovieDetail(
                            client, server, p.ratingKey, refresh,
                            onPlay = { m, fromStart, choices -> play(m, fromStart, choices) },
                            onOpenShow = { show, season -> go(Page.Show(show, season)) },
                            onPlayClip = { playing = listOf(it) },
                        )
                        is Page.Show -> ShowDetail(
                            client, server, p.showKey, p.seasonKey, refresh,
                            onBack = ::back,
                            onPlay = { m, fromStart -> play(m, fromStart, null) },
                            onPlayAll = ::playAll,
                            onOpenEpisode = { go(Page.Movie(it.ratingKey)) },
                            onPlayClip = { playing = listOf(it) },
                        )
                        is Page.Collection -> CollectionPage(client, server, p.item, ::openItem)
                        // query is held here rather than in the page, so the search text survives
                        // leaving and reopening Search.
                        Page.Search -> SearchPage(client, server, shown, catalog, query, { query = it }, ::openItem)
                        // Settings receives the full ready.sections list rather than only the
                        // shown sections.
                        Page.Settings -> SettingsPage(
                            store, window, server, ready.sections,
                            onLibraries = { libraries++ },
                            onSignOut = onSignOut,
                            onOffer = { offer = it },
                        )
                    }
                }
            }
            // The rail is drawn after the page, which is padded by RAIL_CLOSED. While a section is
            // being moved, a click on a section cancels the move instead of opening it.
            Rail(
                server, shown, page, moving, keyboardMode.value, sectionMenu,
                onMove = { key, step -> moveSection(store, serverId, ready.sections, key, step); libraries++ },
                onPage = ::rail,
                onSection = { if (moving.value != null) moving.value = null else rail(Page.Library(it)) },
                onServer = { choosingServer = true },
            )
        }
        // Overlays are drawn in order, and each later one sits above the earlier ones, so the
        // player drawn last covers all of them.
        offer?.let { Box(Modifier.align(Alignment.TopCenter).padding(top = 16.dp)) { UpdateBanner(it) { offer = null } } }
        DownloadsPanel(Modifier.align(Alignment.BottomEnd).padding(20.dp))
        if (notice.isNotBlank()) Notice(notice, Modifier.align(Alignment.BottomCenter)) { notice = "" }

        // Option 0 resumes and option 1 restarts: picking 0 calls play(item, false, null), which
        // resumes at viewOffset.
        ask?.let { a ->
            ChoiceDialog(
                "« ${a.item.title} »",
                listOf("Reprendre à ${clock(a.item.viewOffset)}", "Depuis le début"),
                0,
                onPick = { ask = null; play(a.item, it == 1, null) },
                onCancel = { ask = null },
            )
        }
        rating?.let { RateFlow(client, server, it, scope, onNotice = { m -> notice = m }, onClose = { rating = null }) }
        // The current server is preselected; if it is not in the list, indexOfFirst gives -1.
        if (choosingServer) {
            ChoiceDialog(
                "Serveur Plex",
                ready.servers.map { it.name },
                ready.servers.indexOfFirst { it.clientIdentifier == serverId },
                onPick = { choosingServer = false; switchServer(ready.servers[it]) },
                onCancel = { choosingServer = false },
            )
        }
        // Fermeture demandée pendant un téléchargement (Main) : quitter quand même ou rester.
        if (Downloads.closeAsked) {
            // Downloads are cancelled first, and then exitAfterDownloads waits briefly for them to
            // stop.
            QuitDuringDownloadDialog(
                onQuit = { Downloads.cancelAll(); scope.launch { exitAfterDownloads() } },
                onStay = { Downloads.closeAsked = false },
            )
        }
        // onClosed clears the queue, shows any non-blank message and bumps refresh so the pages
        // reload.
        playing?.let { queue ->
            PlayerScreen(
                client, server, store, window, queue,
                prepareNext = { old -> withContext(Dispatchers.IO) { nextPlayRequest(client, ready, old, clientId) } },
                onClosed = { message ->
                    playing = null
                    if (message.isNotBlank()) notice = message
                    refresh++
                },
            )
        }
    }
}

/** Ne remonte pas l'erreur : renvoie null si la vérification échoue. */
private fun checkUpdateOrNull(): UpdateOffer? =
    runCatching { Updater.check() }.getOrNull()

/**
 * Loads the libraries of a server; failures are logged and yield null.
 */
internal fun loadLibraries(client: PlexClient, target: MutableState<ServerEndpoint>): List<LibrarySection>? =
    runCatching {
        // An unreachable server yields null without a log entry, which callers cannot tell apart
        // from a logged failure.
        val endpoint = client.reach(target.value) ?: return@runCatching null
        // L'adresse qui a répondu remplace l'ancienne pour la suite.
        target.value = endpoint
        // target already holds the endpoint that answered, so a failure here is logged under that
        // endpoint's name.
        client.sections(endpoint)
    }.onFailure { Log.e("Bibliothèques de ${target.value.name}", it) }
        .getOrNull()

/** Prépare l'épisode suivant en gardant les préférences de pistes de l'actuel. */
private fun nextPlayRequest(
    client: PlexClient, ready: Stage.Ready, old: PlayRequest, clientId: String,
): PlayRequest? {
    // Null when there is no next episode, so nothing gets queued.
    val next: Metadata = PlayRequest.nextEpisode(client, ready.server, old.meta) ?: return null
    // The track choices from the finished episode carry over to the next one.
    return PlayRequest.prepare(
        client = client,
        server = ready.server,
        clientId = clientId,
        item = next,
        fromStart = true,
        preference = Tracks.preference(old.meta, old.choices),
    )
}

/** The item the user is asked about resuming. */
private data class ResumeAsk(val item: Metadata)

/**
 * Laisse jusqu'à 3 s aux téléchargements en cours, puis quitte le processus.
 */
private suspend fun exitAfterDownloads() {
    /**
     * 30 checks with 100 ms pauses give up to 3 s of waiting.
     */
    repeat(30) {
        // Once downloads stop, the remaining iterations skip the delay, so exit follows at once.
        if (!Downloads.running()) return@repeat
        delay(100)
    }
    /**
     * The process exits with status 0 whether or not downloads have stopped.
     */
    exitProcess(0)
}
