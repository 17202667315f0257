package tv.soldefen.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.votes.CommunityRating
import tv.soldefen.plex.votes.Review
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable fun PlexiStarsLine(meta: Metadata) {
    val compact = LocalCompact.current
    val scope = rememberCoroutineScope()
    val guid = meta.markerId
    val voter = GuestVoterid
    // Whole stars, plus one half-star when the remainder reaches .5
    val full = meta.rating.toInt()
    val half = meta.rating - full >= 0.5

    var community by remember { mutableStateOf<CommunityRating?>(null) }
    var dialog by remember { mutableStateOf("") }
    var reviews by remember { mutableStateOf<List<Review>>(emptyList()) }
    var notice by remember { mutableStateOf("") }

    // Keyed on guid, so a new item cancels any fetch still running and starts over. Reviews are
    // cleared first so the previous item's list never shows under this one.
    LaunchedEffect(guid) {
        reviews = emptyList()
        community = withContext(Dispatchers.IO) { fetchCommunityRating(guid, voter) }
        reviews = withContext(Dispatchers.IO) { fetchReviews(guid) }
    }

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Hot(onClick = { dialog = "rate" }) { lit ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Txt(
                        "Soldefen  ",
                        color = if (lit) FocusRing else Paper,
                        size = 15.sp
                    )
                    for (i in 1..5) {
                        // && binds tighter than ||, so the star just after the whole ones is also
                        // drawn filled when half is true. For example, a rating of 3.6 gives full
                        // 3 and half true, which fills stars 1 to 4.
                        val filled = i <= full || half && i == full + 1
                        Txt(if (filled) "★" else "☆",
                            color = if (filled) Signal else Color(0xFF4D5860),
                            size = 17.sp)
                    }
                    community?.let {
                        // The badge counts the viewer's own vote on top of the community count
                        // whenever mine is above 0. For example, count 12 with mine 4 shows
                        // "(13)".
                        val votes = it.count + if (it.mine > 0) 1 else 0
                        if (votes > 0) Txt("  (" + votes + ")", color = Muted, size = 13.sp)
                    }
                }
            }

            // "Noter" / "Ma note : 4 ★" next to the stars, opening the same rating dialog.
            Hot(onClick = { dialog = "rate" }) { lit ->
                Txt(if ((community?.mine ?: 0) > 0) "Ma note : " + community?.mine + " ★" else "Noter",
                    modifier = Modifier.border(1.dp, if (lit) FocusRing else Color(0xFF4D5860),
                                               RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = if (lit) FocusRing else Muted,
                    size = 14.sp)
            }
        }

        for (rev in reviews)
            // The user plus the post time keys each review, so its composition follows that entry
            // when the list changes.
            key(rev.user + rev.posted) {
                Column(Modifier.padding(top = 6.dp)) {
                    Txt(rev.user, color = MutedDeep, size = 11.sp)
                    Txt(rev.body, color = Paper, size = (if (compact) 12 else 14).sp)
                }
            }

        if (notice.any()) Txt(notice, color = Muted, size = (if (compact) 12 else 14).sp)
    }

    // Enregistre le vote puis rafraîchit la jauge communautaire ;
    // en cas d'échec → message d'erreur. Dans tous les cas on retire le message
    // après 4 s.
    fun save(stars: Int, review: String) {
        scope.launch {
            val ok = withContext(Dispatchers.IO) { submitVote(guid, voter, stars, review) }
            if (!ok) {
                notice = "Le service des votes Soldefen ne répond pas. Réessayez plus tard."
            } else {
                val fresh = withContext(Dispatchers.IO) { fetchCommunityRating(guid, voter) }
                // A failed refetch returns null, and then the last known rating stays on screen.
                community = if (fresh != null) fresh else community
                notice = if (!review.isNullOrEmpty()) "Note et avis enregistrés." else "Note enregistrée."
            }
            // Both branches reach this point, so a success or error notice is cleared 4 s after it
            // appears.
            delay(4000)
            notice = ""
        }
    }

    if (dialog == "rate") {
        RateDialog(title = meta.title,
                   current = { community?.mine ?: 0 },
                   onDismiss = { dialog = "" },
                   onSave = { stars: Int, review: String ->
                        dialog = ""
                        save(stars, review)
                    })
    }
}

// Clickable wrapper; the content is told whether the pointer or the focus is on it.
@Composable private fun Hot(onClick: () -> Unit, content: @Composable (Boolean) -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    // There is no built-in indication here; the hover or focus flag lets the content draw its own
    // highlight.
    Box(Modifier.clickable(interactionSource = source, indication = null, onClick = onClick)) {
        content(hovered || focused)
    }
}
