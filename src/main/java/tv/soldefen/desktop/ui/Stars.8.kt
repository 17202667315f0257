package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.plex.votes.Review

/** 5 étoiles remplies selon la note (arrondie au 0,5 près) + compte. */
@Composable
private fun Stars(vote: VoteStats) {
    // Clamping keeps every value inside the star thresholds: a negative average shows five empty
    // stars, and anything above 5 shows five full ones.
    val rating = vote.average.coerceIn(0.0, 5.0)
    Row(verticalAlignment = Alignment.CenterVertically) {
        for (i in 1..5) {
            // Each star is full, half or empty. For example, 3.7 gives three full stars, a half
            // fourth star and an empty fifth; 3.4 leaves the fourth star empty.
            val fill = when {
                rating >= i -> 1f
                rating >= i - 0.5 -> 0.5f
                else -> 0f
            }
            Box(Modifier.size(20.dp).clip(RoundedCornerShape(3.dp)), contentAlignment = Alignment.Center) {
                Icon(IStar, null, modifier = Modifier.fillMaxSize(), tint = Muted.copy(alpha = 0.35f))
                // A partial star is drawn as the accent colour at the fill's opacity over the
                // dimmed star, not cut to width.
                if (fill > 0f) {
                    Box(Modifier.fillMaxSize().clipToBounds()) {
                        Icon(IStar, null, modifier = Modifier.fillMaxSize(), tint = Accent.copy(alpha = fill))
                    }
                }
            }
        }
        // The leading spaces separate the count from the last star.
        Txt("  ${vote.count}", size = 12.sp, color = Muted)
    }
}

/** Popup des avis : liste scrollable des critiques de la communauté.
 *  `reviews == null` = chargement. */
@Composable
private fun ReviewsPopup(reviews: List<Review>?, onClose: () -> Unit) {
    // The height cap stops long lists from growing the popup. The inner list scrolls instead.
    Column(
        Modifier
            .width(760.dp)
            .heightIn(max = 620.dp)
            .background(Ink, RoundedCornerShape(16.dp))
            .border(1.dp, Accent.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Txt("Avis Soldefen", size = 18.sp, weight = FontWeight.Bold)
            Btn("Fermer", onClick = onClose)
        }
        when {
            // Null is tested first because it means loading, which differs from an empty list.
            reviews == null -> Txt("Chargement…", color = Accent, size = 14.sp)
            reviews.isEmpty() -> Txt("Aucun avis pour l'instant.", color = Muted, size = 14.sp)
            else -> Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { reviews.forEach { ReviewCard(it) } }
        }
    }
}
