package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint

@Composable
private fun CastRow(client: PlexClient, server: ServerEndpoint, roles: List<RoleItem>) {
    // Which actor the user opened; null = dialog closed.
    val openActor = remember { mutableStateOf<RoleItem?>(null) }
    // The dialog shows while an actor is selected; dismissing resets the selection to null.
    openActor.value?.let { a ->
        ActorDialog(client, server, a) { openActor.value = null }
    }
    LazyRow(contentPadding = PaddingValues(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        // Keys must be unique within the row; Compose throws if two roles share a tag.
        items(roles, key = { it.tag }) { role ->
            val img = role.id?.let { client.castThumbUrl(server, it) }
            Column(modifier = Modifier.width(96.dp).clickable { openActor.value = role }, horizontalAlignment = Alignment.CenterHorizontally) {
                // The 88dp placeholder keeps cards without a photo the same height as those with
                // one. The URL is null whenever role.id is null.
                if (img != null) AsyncImage(model = img, contentDescription = role.tag, modifier = Modifier.size(88.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                else Box(Modifier.size(88.dp).clip(RoundedCornerShape(8.dp)).background(Dim))
                // Highlights the actor whose dialog is open, compared by ==.
                Text(role.tag, color = if (openActor.value == role) Accent else Text0, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                // A null or blank role adds no second caption line.
                role.role?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Text1, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
