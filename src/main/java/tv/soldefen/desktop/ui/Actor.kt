/*
 * Shows a person's profile in a modal: photo, name, credited role, biography and a row of their
 * works. loadPersonInfo fetches the profile and turns any failure into a default PersonInfo after
 * logging it. ActorDialog runs that fetch on the IO dispatcher from a LaunchedEffect and keeps the
 * result in state keyed on role.tag. A null state means the fetch is still pending. Clicking a
 * work that has a ratingKey hands it to the card menu and closes the dialog.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.sys.Log
import tv.soldefen.plex.PersonInfo
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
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
    // The account token is read at each call, so a reload uses whatever token is current. On an
    // exception the fallback is an empty PersonInfo(), so callers never receive null.
    val info = kotlin.runCatching { client.person(server, role, VoterAccount.accountToken) }
        .onFailure { Log.e("Fiche de ${role.tag}", it) }
        .getOrDefault(PersonInfo())
    return info
}

@Composable
fun ActorDialog(client: PlexClient, server: ServerEndpoint, role: RoleItem, onClose: () -> Unit) {
    // Keying remember on role.tag resets the state to null when another person is shown. The
    // loading text then appears instead of the previous person's biography.
    var info by remember(role.tag) { mutableStateOf<PersonInfo?>(null) }
    // Menu de carte de l'application : ouvre la fiche d'une œuvre de la bibliothèque.
    val menu = LocalCardMenu.current
    // The effect restarts whenever role.tag changes, and the running load for the old tag is
    // cancelled.
    LaunchedEffect(role.tag) {
        // Since loadPersonInfo never returns null, a failed fetch leaves the loading branch. It
        // then usually shows the no-biography text rather than loading forever.
        info = withContext(Dispatchers.IO) { loadPersonInfo(client, server, role) }
    }
    Modal(onClose) {
        Column(Modifier.width(920.dp).heightIn(max = 700.dp)
                .background(Ink, RoundedCornerShape(16.dp)).border(1.dp, Accent.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
                .padding(26.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.size(150.dp).clip(CircleShape).background(Panel), contentAlignment = Alignment.Center) {
                    // With a blank thumb, no image is requested and only the empty Panel circle
                    // remains.
                    if (role.thumb.isNotBlank()) RemoteImage(client.thumbSources(server, role.thumb), role.tag, Modifier.fillMaxSize())
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Txt(role.tag, size = 28.sp, weight = FontWeight.Bold)
                        Btn("Fermer (Échap)") { onClose() }
                    }
                    if (role.role.isNotBlank()) Txt("Rôle : ${role.role}", color = Signal, size = 15.sp)
                    when {
                        info == null -> Txt("Chargement…", color = Accent, size = 14.sp)
                        // info is a delegated var, so Kotlin cannot smart-cast it. The null case
                        // is already handled by the branch above.
                        info!!.bio.isBlank() -> Txt("Pas de biographie disponible.", color = Muted, size = 14.sp)
                        else -> Column(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                            Txt(info!!.bio, color = Paper, size = 14.sp)
                            if (info!!.fromWikipedia) Txt("Source : Wikipédia", Modifier.padding(top = 6.dp), color = Muted, size = 12.sp)
                        }
                    }
                }
            }
            // While info is null this list is empty, so the heading and row only appear once a
            // loaded profile has works.
            val works = info?.works.orEmpty()
            if (works.isNotEmpty()) {
                // The heading tells the user whether these works were matched to the user's
                // libraries or are only the person's main works.
                Txt(if (info?.worksInLibrary == true) "Dans vos bibliothèques" else "Œuvres principales",
                    size = 17.sp, weight = FontWeight.SemiBold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                    // Une œuvre de la bibliothèque ouvre sa fiche et ferme le profil.
                    actorWorkItems(works) { w ->
                        menu?.open(Metadata(ratingKey = w.ratingKey, type = w.type, title = w.title), Place.OTHER)
                        onClose()
                    }
                }
            }
        }
    }
}
