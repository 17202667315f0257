package tv.soldefen.desktop.ui

import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.PlexHttpException
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

// Connexion au serveur Plex et bibliothèques affichées (masquées, ordre manuel).

/**
 * Connexion rapide au dernier serveur utilisé, sans passer par plex.tv : null s'il n'y en a pas,
 * si un autre serveur est voulu, s'il ne répond pas ou si ses bibliothèques ne viennent pas.
 */
internal fun quickConnect(client: PlexClient, store: SettingsStore, wantedServer: String?): Stage.Ready? {
    val last = store.lastServer() ?: return null
    if (wantedServer != null && wantedServer != last.clientIdentifier) return null
    val reached = mutableStateOf(last)
    val sections = loadLibraries(client, reached) ?: return null
    return Stage.Ready(reached.value, listOf(reached.value), sections)
}

/**
 * Connexion complète : le compte plex.tv de [token], ses serveurs (le serveur voulu d'abord), le
 * premier qui répond et ses bibliothèques ; ce serveur est enregistré. Chaque échec remonte en
 * [Friendly] ; un jeton refusé (401) la marque [Friendly.signIn].
 */
internal suspend fun connect(client: PlexClient, store: SettingsStore, token: String?, wantedServer: String?): Stage.Ready {
    if (token.isNullOrBlank()) throw Friendly("Connectez-vous à Plex.", signIn = true)
    val account = plexTv { appConnectAccount(client, token) }
    store.saveAccount(account.id, account.name)
    VoterAccount.set(account.id, account.name, token)
    // Tri stable : hors le serveur voulu, l'ordre de plex.tv est gardé.
    val servers = plexTv { client.servers(token) }.sortedWith(ServerEndpointOrder(wantedServer.orEmpty()))
    if (servers.isEmpty()) throw Friendly("Aucun serveur Plex n'est associé à ce compte.")
    val server = servers.firstNotNullOfOrNull { appConnectReaching(client, it) }
        ?: throw Friendly("Aucun serveur Plex ne répond (${servers.joinToString { it.name }}). Réessayez plus tard.")
    val sections = try {
        client.sections(server)
    } catch (e: IOException) {
        Log.e("Bibliothèques de ${server.name}", e)
        throw Friendly("Le serveur ${server.name} ne donne pas ses bibliothèques.")
    }
    store.saveServer(server.clientIdentifier)
    store.saveLastServer(server)
    return Stage.Ready(server, servers.map { if (it.clientIdentifier == server.clientIdentifier) server else it }, sections)
}

/** Appel à plex.tv : 401 = session refusée ; toute autre erreur, plex.tv injoignable. */
private inline fun <T> plexTv(call: () -> T): T =
    try {
        call()
    } catch (e: IOException) {
        Log.e("plex.tv", e)
        if ((e as? PlexHttpException)?.code == 401) throw Friendly("Plex a refusé la session : reconnectez-vous.", signIn = true)
        throw Friendly("plex.tv ne répond pas. Vérifiez la connexion Internet, puis réessayez.")
    }

/**
 * Liste des serveurs rafraîchie en fond après une connexion rapide : [current] en tête, tel quel,
 * puis les autres serveurs du compte sondés de nouveau.
 */
internal suspend fun refreshServers(client: PlexClient, store: SettingsStore, token: String?, current: ServerEndpoint): List<ServerEndpoint> {
    if (token.isNullOrBlank()) return listOf(current)
    val account = appRefreshServersAccount(client, token)
    store.saveAccount(account.id, account.name)
    VoterAccount.set(account.id, account.name, token)
    val others = client.servers(token).filter { it.clientIdentifier != current.clientIdentifier }
    return listOf(current) + others.map { appRefreshServersOther(client, it) }
}

/** Toutes les bibliothèques, dans l'ordre manuel ; celles qu'il ne cite pas suivent, dans l'ordre du serveur. */
internal fun orderedSections(store: SettingsStore, serverId: String, sections: List<LibrarySection>): List<LibrarySection> {
    val order = store.libraryOrder(serverId)
    return sections.sortedBy { order.indexOf(it.key).let { i -> if (i < 0) Int.MAX_VALUE else i } }
}

/** Les bibliothèques que montrent le rail, l'accueil et la recherche : ordonnées, sans les masquées. */
internal fun shownSections(store: SettingsStore, serverId: String, sections: List<LibrarySection>): List<LibrarySection> {
    val hidden = store.hiddenLibraries(serverId)
    return orderedSections(store, serverId, sections).filterNot { it.key in hidden }
}

/** Déplace la bibliothèque [key] d'un cran ([step] = -1 ou 1) parmi les affichées, et enregistre l'ordre. */
internal fun moveSection(store: SettingsStore, serverId: String, sections: List<LibrarySection>, key: String, step: Int) {
    val shown = shownSections(store, serverId, sections).map { it.key }
    if (key !in shown) return
    val other = shown.getOrNull(shown.indexOf(key) + step) ?: return
    val all = orderedSections(store, serverId, sections).map { it.key }
    // Les deux bibliothèques échangent leur place dans l'ordre complet (masquées comprises).
    store.saveLibraryOrder(serverId, all.map { if (it == key) other else if (it == other) key else it })
}

/** Masque la bibliothèque [key] ; la page des réglages la propose de nouveau. */
internal fun hideSection(store: SettingsStore, serverId: String, key: String) =
    store.saveHiddenLibraries(serverId, store.hiddenLibraries(serverId) + key)
