/*
 * Adds one lazy-list item per PersonWork to a caller's LazyRow or LazyColumn. Each item is a 120
 * dp column holding a 2:3 poster, a title of up to two lines and an optional year. A work's
 * ratingKey decides whether it is interactive: when non-blank, the tile is clickable, shows a hand
 * cursor and passes the work to onOpen. Otherwise it stays inert, with the default cursor.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.plex.PersonWork

/** Vignettes des œuvres d'une personne : affiche, titre et année si elle est connue. */
// Une œuvre présente dans une bibliothèque (ratingKey non vide) est cliquable et passée à onOpen.
internal fun LazyListScope.actorWorkItems(items: List<PersonWork>, onOpen: (PersonWork) -> Unit) {
    // No key is given, so items are identified by position and shown in the list's own order.
    items(items) { w ->
        Column(
            modifier = Modifier.width(120.dp)
                .clickable(enabled = w.ratingKey.isNotBlank()) { onOpen(w) }
                .pointerHoverIcon(if (w.ratingKey.isNotBlank()) PointerIcon.Hand else PointerIcon.Default),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // At 120 dp width the 2:3 ratio gives a 180 dp tall poster. The Panel background fills
            // it until or unless the image loads.
            Box(
                Modifier.fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Panel),
            ) {
                RemoteImage(w.images, w.title, Modifier.fillMaxSize())
            }
            Txt(w.title, size = 12.sp, weight = FontWeight.SemiBold, lines = 2)
            // A year of zero or below counts as unknown and is not shown. Such tiles are one line
            // shorter than tiles with a year.
            if (w.year > 0) {
                Txt(w.year.toString(), color = Muted, size = 11.sp)
            }
        }
    }
}
