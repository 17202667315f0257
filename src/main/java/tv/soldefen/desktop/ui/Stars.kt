package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.votes.CommunityRating
import tv.soldefen.plex.votes.Review
import tv.soldefen.plex.votes.VotesClient

/**
 * Star rating row for one title.
 *
 * - Shows the community stars (full and half) from the combined rating; clicking
 *   them opens the reviews popup.
 * - When a voter is signed in, a second control opens the [RateReviewDialog].
 * - Nothing is shown when the title has no community key.
 */
@Composable
fun PlexiStarsLine(meta: Metadata) {
    // Recomputed only when the rating key or guid changes, not on every recomposition.
    val communityKey = remember(meta.ratingKey, meta.guid) { VotesClient.communityKey(meta) }
    // A blank key ends composition here, so no state is created and no fetch starts.
    if (communityKey.isBlank()) return
    val scope = rememberCoroutineScope()
    // State is keyed on the community key, so switching titles resets the rating, dialog, reviews
    // and notice.
    val community = remember(communityKey) { mutableStateOf<CommunityRating?>(null) }
    val dialog = remember(communityKey) { mutableStateOf("") } // "rate" | "reviews"
    val reviews = remember(communityKey) { mutableStateOf<List<Review>?>(null) }
    val notice = remember(communityKey) { mutableStateOf("") }
    val voter = VoterAccount.voter

    // Keyed only on the community key, so a change of voter does not fetch again.
    LaunchedEffect(communityKey) {
        community.value = withContext(Dispatchers.IO) {
            // Any failure leaves the rating null instead of throwing.
            fetchRating(communityKey, voter)
        }
    }

    val rating = combined(community.value)
    // toInt truncates: 3.7 gives 3 full stars, and the 0.7 remainder adds a half star.
    val filled = rating.toInt().coerceIn(0, 5)
    // A half star is never added at 5, so at most five stars show.
    val hasHalf = rating - filled >= 0.5f && filled < 5

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Community stars; clicking them opens the reviews popup.
        Hot(onClick = { openReviews(scope, dialog, reviews, communityKey) }) { hot ->
            drawStars(filled, hasHalf, community, hot)
        }
        // "Rate this" control for this voter's own vote.
        if (voter.isNotBlank()) {
            Hot(onClick = { dialog.value = "rate" }) { hot -> rateStars(community, hot) }
        }
        // Inline notice text.
        if (notice.value.isNotBlank()) {
            Txt(notice.value, color = Accent, size = 13.sp)
        }
    }

    // Popup picked by the dialog state: the rate/review dialog, seeded with the
    // voter's current rating and review (0/empty when none), or the reviews list.
    when (dialog.value) {
        "rate" -> RateReviewDialog(
            current = community.value?.mine ?: 0,
            initial = community.value?.myReview.orEmpty(),
            onValidate = { picked, text -> submitReview(dialog, scope, communityKey, voter, community, notice, picked, text) },
            onCancel = { dialog.value = "" },
        )
        "reviews" -> ReviewsPopup(reviews.value, community.value, onClose = { dialog.value = "" })
    }
}

/** « Soldefen », the five community stars and the vote count; [lit] while hovered or focused. */
@Composable
private fun drawStars(full: Int, half: Boolean, state: MutableState<CommunityRating?>, lit: Boolean) {
    val community = state.value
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

/** The voter's own control; [lit] while hovered or focused. */
@Composable
private fun rateStars(state: MutableState<CommunityRating?>, lit: Boolean) {
    val community = state.value
    // "Noter" / "Ma note : 4 ★" next to the stars, opening the same rating dialog.
    Txt(if ((community?.mine ?: 0) > 0) "Ma note : " + community?.mine + " ★" else "Noter",
        modifier = Modifier.border(1.dp, if (lit) FocusRing else Color(0xFF4D5860),
                                   RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (lit) FocusRing else Muted,
        size = 14.sp)
}

// Enregistre le vote puis rafraîchit la jauge communautaire ;
// en cas d'échec → message d'erreur. Dans tous les cas on retire le message
// après 4 s.
private fun submitReview(
    dialog: MutableState<String>,
    scope: CoroutineScope,
    key: String,
    voter: String,
    communityState: MutableState<CommunityRating?>,
    noticeState: MutableState<String>,
    stars: Int,
    review: String,
) {
    var community by communityState
    var notice by noticeState
    dialog.value = ""
    scope.launch {
        val ok = withContext(Dispatchers.IO) { submitVote(key, voter, stars, review) }
        if (!ok) {
            notice = "Le service des votes Soldefen ne répond pas. Réessayez plus tard."
        } else {
            val fresh = withContext(Dispatchers.IO) { fetchCurrentRating(key, voter) }
            // A failed refetch returns null, and then the last known rating stays on screen.
            community = fresh ?: community
            notice = if (review.isNotEmpty()) "Note et avis enregistrés." else "Note enregistrée."
        }
        // Both branches reach this point, so a success or error notice is cleared 4 s after it
        // appears.
        delay(4000)
        notice = ""
    }
}

/** Mean of the community average and the user's own vote, or whichever of the two exists. */
private fun combined(community: CommunityRating?): Float {
    // A null community or a vote of 0 or less counts as no value. For example, an average of 3.4
    // and a vote of 5 give (3.4 + 5) / 2 = 4.2, and if neither exists the result is 0f.
    val average = community?.average
    val mine = community?.mine ?: 0
    return when {
        average != null && mine > 0 -> (average + mine) / 2f
        average != null -> average
        mine > 0 -> mine.toFloat()
        else -> 0f
    }
}

// Clickable wrapper; the content is told whether the pointer or the focus is on it.
@Composable
private fun Hot(onClick: () -> Unit, content: @Composable (Boolean) -> Unit) {
    // One interaction source feeds hover, focus and click, so mouse hover and keyboard focus both
    // set the highlight passed to content.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    // There is no built-in indication here; the hover or focus flag lets the content draw its own
    // highlight.
    Box(Modifier.hoverable(source).clickable(interactionSource = source, indication = null, onClick = onClick).pointerHoverIcon(PointerIcon.Hand).padding(2.dp)) {
        content(hovered || focused)
    }
}

// Opens the reviews dialog, clearing the list until it has been reloaded for the key.
private fun openReviews(
    scope: CoroutineScope,
    dialog: MutableState<String>,
    reviews: MutableState<List<Review>?>,
    key: String,
) {
    dialog.value = "reviews"
    // Null marks loading, so reviews of an earlier key are not shown while the new list loads.
    reviews.value = null
    scope.launch {
        refreshReviews(key, reviews)
    }
}

/**
 * A dialog over the dimmed window: Escape and a click outside [content] call [onClose], a click
 * inside does not.
 */
@Composable
fun Modal(onClose: () -> Unit, content: @Composable () -> Unit) {
    // A focusable popup takes keyboard focus, which the review field below needs in order to
    // receive typing.
    // Escape is handled here rather than left to the window's back event, so that it closes the
    // popup wherever the key event comes from.
    Popup(alignment = Alignment.Center, onDismissRequest = onClose, properties = PopupProperties(focusable = true), onKeyEvent = {
        val escape = it.key == Key.Escape && it.type == KeyEventType.KeyDown
        if (escape) onClose()
        escape
    }) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The backdrop lies beside the content, not around it, so that the content's texts are
            // not merged into the backdrop's click node.
            // Clicks on this Box and the popup's own dismiss request both call onClose.
            // A click anywhere on the dimmed backdrop cancels through onClose, and indication = null
            // draws no ripple over the whole screen.
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0xCC000000)).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
            )
            // Swallows clicks so they do not reach the backdrop and close the modal.
            Box(
                modifier = Modifier.pointerInput(Unit) { detectTapGestures {} },
            ) {
                content()
            }
        }
    }
}

/**
 * Rating dialog: a row of five stars, an optional review whose counter stops at 200
 * characters, the validate and cancel buttons and, for an existing vote, its removal.
 * [onValidate] gets the stars and the review; nothing changed just closes the dialog.
 *
 * The opt-in is needed for onPointerEvent on the stars.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RateReviewDialog(
    current: Int,
    initial: String,
    onValidate: (Int, String) -> Unit,
    onCancel: () -> Unit,
) {
    // A value outside 1..5 starts with no star chosen, so Valider stays disabled until a star is
    // pressed.
    var chosen by remember { mutableIntStateOf(if (current in 1..5) current else 0) }
    // 0 means no star is hovered; stars are numbered 1..5.
    var hover by remember { mutableIntStateOf(0) }
    // If initial is longer than MAX_REVIEW, text no longer equals initial, so validating sends the
    // shortened text even when nothing was edited.
    var text by remember { mutableStateOf(initial.take(MAX_REVIEW)) }
    // While the pointer is over the stars, the hovered star is previewed instead of the chosen
    // one.
    val shown = if (hover > 0) hover else chosen

    Modal(onClose = onCancel) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Panel)
                .padding(horizontal = 34.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (current > 0) "Mettre à jour votre note" else "Noter ce titre",
                color = Paper,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
            )

            Spacer(Modifier.height(18.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (i in 1..5) {
                    // Each star keeps its own interaction source, which stays stable because the
                    // loop always runs over the same five slots.
                    val starSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .onPointerEvent(PointerEventType.Enter) {
                                hover = i
                            }
                            .onPointerEvent(PointerEventType.Exit) {
                                // The pointer may enter the next star before this star's Exit
                                // arrives. Clearing only when hover still equals i keeps that
                                // newer value.
                                if (hover == i) hover = 0
                            }
                            .clickable(
                                interactionSource = starSource,
                                indication = null,
                            ) { chosen = i }
                            .pointerHoverIcon(PointerIcon.Hand)
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        StarGlyph(
                            level = shown,
                            slot = i,
                            color = Signal,
                            size = 30.dp,
                        )
                    }
                }
            }
            // Below the stars rather than beside them, so that its changing width never moves a
            // star under the pointer.
            // Plural only above one: 1 gives "1 étoile", 3 gives "3 étoiles".
            Txt("   " + (if (shown > 0) "$shown étoile${if (shown > 1) "s" else ""}" else "Cliquez sur une étoile") +
                (if (current > 0) "  (actuellement ${current})" else ""),
                color = Color(0xFFC5CDD6), size = 14.sp)

            Spacer(Modifier.height(22.dp))
            BasicTextField(
                value = text,
                // Reviews are capped at 200 characters.
                // Pasted or typed text past MAX_REVIEW is cut, keeping only the first characters.
                onValueChange = { text = it.take(MAX_REVIEW) },
                singleLine = false,
                textStyle = TextStyle(color = Paper, fontSize = 14.sp, fontWeight = FontWeight.Normal),
                cursorBrush = SolidColor(Signal),
                modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Text),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 110.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.White.copy(alpha = 0.10f))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        // The placeholder is drawn before inner() so the text field sits on top of
                        // it. It disappears as soon as any character is typed, even a space.
                        if (text.isEmpty()) {
                            Text(
                                text = "Écrire une critique… (facultatif)",
                                color = Muted,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                            )
                        }
                        inner()
                    }
                },
            )
            Spacer(Modifier.height(8.dp))
            Txt("${text.length} / $MAX_REVIEW · votre nom n'apparaît que par ses 3 premières lettres", color = Muted, size = 12.sp)

            Spacer(Modifier.height(22.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Btn(
                    label = "Annuler",
                    modifier = Modifier.weight(1f),
                    primary = false,
                    onClick = onCancel,
                )

                // Stays disabled until a rating from 1 to 5 is set, so a current rating of 0 means the
                // user must click a star first. The comment may be empty.
                Btn(
                    label = "Valider",
                    modifier = Modifier.weight(1f),
                    primary = true,
                    enabled = chosen in 1..5,
                ) {
                    // Surrounding whitespace is trimmed before sending.
                    val review = text.trim()
                    // Nothing changed: just close the dialog
                    if (chosen == current && review == initial) onCancel() else onValidate(chosen, review)
                }
            }

            // Removing sends rating 0 with an empty review, which takes the voter's vote back; it
            // is offered only when there is a vote to remove.
            if (current > 0) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Retirer la note",
                    color = Muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onValidate(0, "") },
                )
            }
        }
    }
}

/** One star of a row of five: filled in [color] while [slot] is within [level], empty otherwise. */
@Composable
private fun StarGlyph(level: Int, slot: Int, color: Color, size: Dp) {
    Txt(if (slot <= level) "★" else "☆", size = with(LocalDensity.current) { size.toSp() }, color = if (slot <= level) color else Color(0xFF4D5860))
}

private const val MAX_REVIEW = 200

/** Popup des avis : liste scrollable des critiques de la communauté.
 *  `reviews == null` = chargement. */
@Composable
private fun ReviewsPopup(reviews: List<Review>?, community: CommunityRating?, onClose: () -> Unit) {
    Modal(onClose = onClose) {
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
                community?.let { Stars(it) }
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
}

/** 5 étoiles remplies selon la note (arrondie au 0,5 près) + compte. */
@Composable
private fun Stars(community: CommunityRating) {
    // Clamping keeps every value inside the star thresholds: a negative average shows five empty
    // stars, and anything above 5 shows five full ones.
    val rating = (community.average ?: 0f).coerceIn(0f, 5f)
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
                Icon(Icons.Filled.Star, null, modifier = Modifier.fillMaxSize(), tint = Muted.copy(alpha = 0.35f))
                // A partial star is drawn as the accent colour at the fill's opacity over the
                // dimmed star, not cut to width.
                if (fill > 0f) {
                    Box(Modifier.fillMaxSize().clipToBounds()) {
                        Icon(Icons.Filled.Star, null, modifier = Modifier.fillMaxSize(), tint = Accent.copy(alpha = fill))
                    }
                }
            }
        }
        // The leading spaces separate the count from the last star.
        Txt("  ${community.count}", size = 12.sp, color = Muted)
    }
}

/** Card for one review: masked author name, star rating and review text. */
@Composable
private fun ReviewCard(entry: Review) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF1C232B), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Keyed on entry.name, so the masking runs again only when the name changes, not on
            // every recomposition.
            val author = remember(entry.name) { VotesClient.maskedName(entry.name) }
            // A blank masked name drops the name text entirely, leaving only the stars in the row.
            if (author.isNotBlank()) {
                // Masking dots are dimmed, visible letters use the accent colour.
                val name = buildAnnotatedString {
                    // Styling each character on its own lets mask dots and letters alternate
                    // freely in any order.
                    for (ch in author) {
                        withStyle(SpanStyle(color = if (ch == '•') Color(0xFF5A6572) else Accent)) {
                            append(ch)
                        }
                    }
                }
                // The end padding keeps the name from running into the first star.
                BasicText(
                    name,
                    modifier = Modifier.padding(end = 10.dp),
                    style = TextStyle(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // Always draws five glyphs, and the first entry.stars of them are filled, so stars = 3
            // gives ★★★☆☆. A value of 0 or below leaves all five empty, and anything above 5 fills
            // all five.
            for (i in 1..5) {
                Txt(
                    if (i <= entry.stars) "★" else "☆",
                    size = 15.sp,
                    color = if (i <= entry.stars) Signal else Color(0xFF4D5860),
                )
            }
        }
        Txt(entry.text, size = 14.sp, color = Color(0xFFD5DBE2))
    }
}

// Rating flow: resolves the item's key, loads the community rating for the voter,
// then opens the rate/review dialog.
@Composable
fun RateFlow(
    client: PlexClient,
    server: ServerEndpoint,
    item: Metadata,
    scope: CoroutineScope,
    onNotice: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on ratingKey, so a new item starts again at "load" without the previous item's key or
    // rating.
    val communityKey = remember(item.ratingKey) { mutableStateOf("") }
    var community by remember(item.ratingKey) { mutableStateOf<CommunityRating?>(null) }
    var step by remember(item.ratingKey) { mutableStateOf("load") }
    val voter = VoterAccount.voter
    LaunchedEffect(item.ratingKey) {
        // A missing metadata result gives an empty key, which the blank check below rejects.
        val key = withContext(Dispatchers.IO) { resolveCommunityKey(item, client, server) }
        // Without a key or a voter there is nothing to rate
        if (key.isBlank() || voter.isBlank()) {
            onNotice("Ce titre ne peut pas être noté.")
            onClose()
            return@LaunchedEffect
        }
        community = withContext(Dispatchers.IO) { fetchKeyedRating(key, voter) }
        communityKey.value = key
        // Switched last, so the dialog only opens once communityKey and community are both set; onValidate
        // reads communityKey.
        step = "rate"
    }
    if (step == "rate") {
        RateReviewDialog(
            current = community?.mine ?: 0,
            initial = community?.myReview ?: "",
            onValidate = { stars, review ->
                rateFlowSaveAndClose(onClose, scope, communityKey, onNotice, item, voter, stars, review)
            },
            onCancel = onClose,
        )
    }
}

// Closes the rating dialog, then saves the chosen stars and review.
private fun rateFlowSaveAndClose(onClose: () -> Unit, scope: CoroutineScope, communityKey: MutableState<String>, onNotice: (String) -> Unit, item: Metadata, voter: String, stars: Int, review: String) {
    // The dialog closes first and never waits for the save result.
    onClose()
    rateFlowSave(scope, communityKey, onNotice, item, voter, stars, review)
}

// Submits the vote off the main thread and reports the outcome through onNotice.
private fun rateFlowSave(scope: CoroutineScope, communityKey: MutableState<String>, onNotice: (String) -> Unit, item: Metadata, voter: String, stars: Int, review: String) {
    // Read the key now, so a later change to communityKey cannot redirect a vote already launched.
    val key = communityKey.value
    scope.launch {
        // The dialog has already been closed, so the save runs in the caller's scope
        // rather than this composable's effect, and the notice reports its result
        // afterwards.
        val saved = withContext(Dispatchers.IO) { submitRateFlowVote(key, voter, stars, review) }
        // A failed save wins; an empty review gets the stars-only message.
        onNotice(if (!saved) "Le service des votes Soldefen ne r\u00e9pond pas. R\u00e9essayez plus tard." else if (review.isNotEmpty()) "Note et avis enregistr\u00e9s pour \u00ab ${item.title} \u00bb." else "Note enregistr\u00e9e pour \u00ab ${item.title} \u00bb.")
    }
}

// The current community rating for the open title, or null when the fetch fails.
private suspend fun fetchCurrentRating(key: String, voter: String): CommunityRating? = try {
    // Same call as fetchRating; callers get null instead of an exception.
    VotesClient.fetch(key, voter)
} catch (e: Throwable) {
    null
}

// A rating fetched by an already-resolved community key (see
// [resolveCommunityKey]). Null when the fetch fails.
private suspend fun fetchKeyedRating(key: String, voter: String): CommunityRating? = try {
    // The same fetch call as fetchRating, with the resolved key.
    VotesClient.fetch(key, voter)
} catch (e: Throwable) {
    null
}

// Community rating for the open title, keyed by its community key and the voter.
// Null when the fetch fails.
private suspend fun fetchRating(key: String, voter: String): CommunityRating? = try {
    VotesClient.fetch(key, voter)
} catch (e: Throwable) {
    // Any throwable becomes null, so callers treat failure as no rating.
    null
}

// Post a vote, sending the account name along with it. Returns false when
// the vote was not accepted or the request failed.
private suspend fun submitVote(key: String, voter: String, stars: Int, review: String): Boolean = try {
    VotesClient.submit(key, voter, stars, review, VoterAccount.name)
} catch (e: Throwable) {
    // Any exception maps to false, the same as a rejected vote.
    false
}

// Post a Rate This Week vote on the title's community key, with the account
// name. Returns false when the vote was not accepted or the request failed.
private suspend fun submitRateFlowVote(key: String, voter: String, stars: Int, review: String): Boolean = try {
    VotesClient.submit(key, voter, stars, review, VoterAccount.name)
} catch (e: Throwable) {
    // Failure reads the same as rejection, so callers cannot tell them apart.
    false
}

// The title's community key. When the item itself yields a blank key, its
// metadata is re-read from the server and the key taken from that; empty
// when nothing resolves or the lookup fails.
private suspend fun resolveCommunityKey(
    metadata: Metadata,
    client: PlexClient,
    endpoint: ServerEndpoint,
): String = try {
    VotesClient.communityKey(metadata).ifBlank {
        // This second lookup runs only when the first key is blank; a null metadata reply gives an
        // empty key.
        client.metadata(endpoint, metadata.ratingKey)?.let(VotesClient::communityKey).orEmpty()
    }
} catch (e: Throwable) {
    ""
}

// Re-fetch the open title's reviews on the IO dispatcher into the given state.
internal suspend fun refreshReviews(key: String, reviews: MutableState<List<Review>?>) {
    val fresh = withContext(Dispatchers.IO) { loadReviews(key) }
    // The state keeps its old list until the fetch finishes.
    reviews.value = fresh
}
