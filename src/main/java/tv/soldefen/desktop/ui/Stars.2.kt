package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults.buttonColors
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import tv.soldefen.plex.votes.CommunityRating
import tv.soldefen.plex.votes.Review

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

@Composable
private fun Hot(onClick: () -> Unit, content: @Composable (Boolean) -> Unit) {
    // One interaction source feeds hover, focus and click, so mouse hover and keyboard focus both
    // set the highlight passed to content.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    Box(Modifier.hoverable(source).clickable(interactionSource = source, indication = null, onClick = onClick).pointerHoverIcon(PointerIcon.Hand).padding(2.dp)) {
        content(hovered || focused)
    }
}

@Composable
fun Modal(onClose: () -> Unit, content: @Composable () -> Unit) {
    Popup(alignment = Alignment.Center, onDismissRequest = onClose, properties = PopupProperties(focusable = true)) {
        // Clicks on this Box and the popup's own dismiss request both call onClose.
        Box(Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose).padding(24.dp), contentAlignment = Alignment.Center) { content() }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun RateReviewDialog(current: Int, initial: String, onValidate: (Int, String) -> Unit, onCancel: () -> Unit) {
    // A value outside 1..5 starts with no star chosen, so Valider stays disabled until a star is
    // pressed.
    var chosen by remember { mutableIntStateOf(if (current in 1..5) current else 0) }
    var hover by remember { mutableIntStateOf(0) }
    // If initial is longer than MAX_REVIEW, text no longer equals initial, so validating sends the
    // shortened text even when nothing was edited.
    var text by remember { mutableStateOf(initial.take(MAX_REVIEW)) }
    // While the pointer is over the stars, the hovered star is previewed instead of the chosen
    // one.
    val shown = if (hover > 0) hover else chosen
    Modal(onClose = onCancel) {
        Column(modifier = Modifier.defaultMinSize(minWidth = 380.dp).background(PalettePreview.surface3, RoundedCornerShape(12.dp)).border(1.dp, Color.Transparent, RoundedCornerShape(12.dp)).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text = if (current > 0) "Mettre à jour votre note" else "Noter ce titre", color = PalettePreview.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The pointer's x position over the stars maps to a star from 1 to 5
            StarsEditor(countOn = shown, starSize = 30, modifier = Modifier.onPointerEvent(PointerEventType.Move) {
                val x = it.changes.first().position.x
                // For a width of 150 and x = 75, 75 / 150 * 5 = 2.5, which truncates to 2 and
                // gives star 3. x equal to the width gives 6, and negative x gives 0, so coerceIn
                // keeps the result in 1..5.
                hover = (x / size.width * 5).toInt().plus(1).coerceIn(1, 5)
            }.onPointerEvent(PointerEventType.Exit) {
                // Leaving the stars drops the preview, so shown falls back to chosen.
                hover = 0
            }.onPointerEvent(PointerEventType.Press) {
                val x = it.changes.first().position.x
                chosen = (x / size.width * 5).toInt().plus(1).coerceIn(1, 5)
            })
            // Pasted or typed text past MAX_REVIEW is cut, keeping only the first characters.
            OutlinedTextField(value = text, onValueChange = { text = it.take(MAX_REVIEW) }, label = { Text("Votre avis (optionnel)") }, colors = OutlinedTextFieldDefaults.colors(), minLines = 3, maxLines = 5, modifier = Modifier.fillMaxWidth())
            Row(modifier = Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = onCancel) { Text("Annuler") }
                // Valider needs a star in 1..5, so an empty choice can never be submitted.
                Button(enabled = shown >= 1 && shown <= 5, colors = buttonColors(containerColor = PalettePreview.accent), onClick = {
                    // Nothing changed: just close the dialog
                    if (shown == current && text == initial) onCancel() else onValidate(shown, text)
                }) { Text("Valider") }
            }
        }
    }
}

@Composable
private fun ReviewsPopup(reviews: List<Review>, onClose: () -> Unit) {
    Modal(onClose = onClose) {
        // heightIn comes before verticalScroll, so a long list scrolls within 420dp instead of
        // growing the popup.
        Column(modifier = Modifier.defaultMinSize(minWidth = 320.dp).heightIn(max = 420.dp).background(PalettePreview.surface3, RoundedCornerShape(12.dp)).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            reviews.forEach { r ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        StarsView(value = r.stars.toFloat(), starSize = 12, interactive = false)
                        Text(r.profileName, color = PalettePreview.fg, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                    // A review without a comment shows only its stars and name.
                    r.comment?.let {
                        Text(it, color = PalettePreview.fg2, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

private const val MAX_REVIEW = 200
