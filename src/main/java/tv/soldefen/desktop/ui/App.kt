/*
 * Drives the main window through four stages: Login, Loading, Ready and Failed. Login, Retry and
 * the `LaunchedEffect` below all move into `Loading`, and that effect is the only code that leaves
 * it. The effect first tries `quickStage` on the last stored server, then falls back to the full
 * `connect`. `token`, `wantedServer` and `quickFirst` are shared state, kept across recompositions
 * and read by that effect. `signOut` resets all of them except `quickFirst`.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPlacement
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.auth.PinAuthClient
import androidx.compose.runtime.MutableState
import tv.soldefen.plex.model.ServerEndpoint

/**
 * La fenêtre principale : connexion à Plex (sautée avec un jeton enregistré), connexion au
 * serveur, puis l'interface ([AppShell]). [window] sert au plein écran et au lecteur ; [icon]
 * est le logo des écrans d'attente.
 */
@Composable
fun App(store: SettingsStore, window: ComposeWindow, icon: Painter?) {
    // Both clients are remembered so recomposition keeps one instance, each built from the stored
    // client id.
    val client = remember { PlexClient(store.clientId()) }
    val auth = remember { PinAuthClient(store.clientId()) }
    // A blank stored token becomes null, so the first stage is Login instead of a connection
    // attempt that is bound to fail.
    val token = remember { mutableStateOf(store.token().ifBlank { null }) }
    val wantedServer = remember { mutableStateOf(store.serverId().ifBlank { null }) }
    // `Stage.Login()` is built with its default notice, so the login screen opens with no message.
    var stage by remember { mutableStateOf<Stage>(if (token.value == null) Stage.Login() else Stage.Loading) }
    // Connexion rapide au dernier serveur d'abord, sauf juste après une connexion à Plex.
    var quickFirst by remember { mutableStateOf(true) }
    // Tied to the composition rather than to one effect, so work launched on it survives when
    // `stage` changes.
    val scope = rememberCoroutineScope()

    // Keyed on `Unit`, so the fullscreen setting is applied once when the window is first
    // composed, not on each recomposition.
    LaunchedEffect(Unit) {
        if (store.all().startFullscreen) window.placement = WindowPlacement.Fullscreen
    }

    // The key is a Boolean, so the effect restarts only when `stage` enters or leaves `Loading`.
    // Login, Retry and the first composition all switch it from false to true.
    LaunchedEffect(stage == Stage.Loading) {
        // The effect also runs when the key turns false; this return makes leaving `Loading` a
        // no-op.
        if (stage != Stage.Loading) return@LaunchedEffect
        // `quickFirst` is only ever cleared, so after a sign-in every later `Loading`, Retry
        // included, goes through plex.tv.
        val quick = if (quickFirst) withContext(Dispatchers.IO) { quickStage(client, store, wantedServer) } else null
        if (quick != null) {
            // `connect` sets `VoterAccount` itself, but the quick path skips it, so the stored
            // account is applied here.
            VoterAccount.set(store.accountId(), store.accountName(), token.value.orEmpty())
            stage = quick
            // La liste des serveurs se rafraîchit en fond ; la page en cours reste.
            scope.launch {
                // This runs on `scope` because `stage = quick` flips the effect's key and cancels
                // the effect's own coroutine. A null result is dropped. Otherwise the list is
                // applied only if the stage is still Ready on the same server.
                val servers = withContext(Dispatchers.IO) { refreshServersResult(client, store, token, quick) } ?: return@launch
                (stage as? Stage.Ready)?.takeIf { it.server == quick.server }?.let { stage = it.copy(servers = servers) }
            }
            // Returns early so a successful quick connection never runs the full `connect`.
            return@LaunchedEffect
        }
        // Every branch yields a `Stage`, so `stage` is assigned exactly once, whatever the
        // outcome.
        stage = try {
            withContext(Dispatchers.IO) { connectReady(client, store, token, wantedServer) }
        } catch (e: CancellationException) {
            // Cancellation comes from leaving `Loading` and must propagate. It has to be caught
            // before `Exception`, which would otherwise catch it and show it as a failure.
            throw e
        } catch (e: Friendly) {
            // A `Friendly` error flagged `signIn` (for example a 401 from plex.tv) returns to
            // Login with its message as the notice.
            if (e.signIn) Stage.Login(e.message.orEmpty()) else Stage.Failed(e.message.orEmpty())
        } catch (e: Exception) {
            Log.e("Connexion", e)
            // When the exception has no message, its class name fills the parentheses.
            Stage.Failed("Connexion impossible (${e.message ?: e.javaClass.simpleName}).")
        }
    }

    // Shared by the Failed screen and `AppShell`. It clears the stored session, the in-memory
    // token and server choice, and the voter account before showing Login.
    val signOut = {
        store.clearSession()
        token.value = null
        wantedServer.value = null
        VoterAccount.set(0, "", "")
        stage = Stage.Login()
    }

    when (val s = stage) {
        is Stage.Login -> LoginScreen(auth, s.notice) { t ->
            store.saveToken(t)
            // Set before `Loading`, so `connectReady` reads the new token.
            token.value = t
            // After a fresh sign-in, the last stored server may belong to another account, so the
            // quick path is skipped.
            quickFirst = false
            stage = Stage.Loading
        }
        Stage.Loading -> Waiting(icon) { ConnectingText() }
        is Stage.Failed -> Waiting(icon) {
            Txt(s.message, color = Signal, size = 17.sp, modifier = Modifier.widthIn(max = 620.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Setting `Loading` from `Failed` flips the effect key and runs the whole
                // connection again.
                Btn("Réessayer", primary = true) { stage = Stage.Loading }
                Btn("Se déconnecter", onClick = signOut)
            }
        }
        is Stage.Ready -> AppShell(client, store, window, s, onReady = {
            wantedServer.value = it.server.clientIdentifier
            stage = it
        }, onSignOut = signOut)
    }
}

/** Écran d'attente : le logo, puis [content] (connexion en cours ou échec). */
@Composable
private fun Waiting(icon: Painter?, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Ink),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no icon, only the name and `content` are shown.
        icon?.let { Image(it, "Soldefen", Modifier.size(84.dp)) }
        Txt("Soldefen", size = 26.sp, weight = FontWeight.Bold)
        content()
    }
}

/** Connexion rapide vers le serveur voulu. */
private fun quickStage(client: PlexClient, store: SettingsStore, wantedServer: MutableState<String?>): Stage.Ready? =
    quickConnect(client, store, wantedServer.value)

/** Connexion complète avec le token et le serveur voulu. */
private suspend fun connectReady(
    client: PlexClient,
    store: SettingsStore,
    token: MutableState<String?>,
    wantedServer: MutableState<String?>,
): Stage.Ready = connect(client, store, token.value, wantedServer.value)

/** Rafraîchit la liste des serveurs ; en cas d'erreur, la journalise et renvoie null. */
private suspend fun refreshServersResult(
    client: PlexClient,
    store: SettingsStore,
    token: MutableState<String?>,
    quick: Stage.Ready,
): List<ServerEndpoint>? {
    // A failure is logged and turned into null, so the caller keeps the single-server list from
    // the quick connection.
    val result = runCatching { refreshServers(client, store, token.value, quick.server) }
    result.exceptionOrNull()?.let { Log.e("Rafraîchissement des serveurs", it) }
    return result.getOrNull()
}
