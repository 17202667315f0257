package tv.soldefen.desktop.ui

import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PersonInfo
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Charge la fiche d'une [PersonInfo] pour le profil.
 *
 * Tout échec est journalisé et l'appelant reçoit alors une fiche vide.
 */
internal suspend fun loadPersonInfo(
    client: PlexClient,
    server: ServerEndpoint,
    role: RoleItem,
): PersonInfo {
    // Any failure from client.person is logged with the role tag and replaced by an empty
    // PersonInfo, so this call never throws to callers.
    val info = kotlin.runCatching { client.person(server, role, VoterAccount.accountToken) }
        .onFailure { Log.e("Fiche de ${role.tag}", it) }
        .getOrDefault(PersonInfo())
    return info
}
