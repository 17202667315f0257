package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rating dialog body: a row of five stars, an optional comment field, a character counter
// and the validate and cancel buttons.
@Composable
fun RateReviewDialog(
    initial: String,
    initialRating: Int,
    onValidate: (comment: String, userRating: Int) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on initialRating, so a new initial rating resets the choice. Otherwise the previous
    // click would stay.
    var chosen by remember(initialRating) { mutableIntStateOf(initialRating) }
    // 0 means no star is hovered; stars are numbered 1..5.
    var hover by remember { mutableIntStateOf(0) }
    // Keyed on initial, so a new initial comment replaces what was typed.
    var text by remember(initial) { mutableStateOf(initial) }
    // The hovered star previews the rating; otherwise the chosen one is shown.
    val shown = if (hover > 0) hover else chosen

    Column(
        Modifier.width(560.dp).background(Panel, RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFF3A4450), RoundedCornerShape(12.dp)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Txt("Votre note et votre avis", size = 20.sp, weight = FontWeight.Bold)

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (n in 1..5) {
                val src = remember { MutableInteractionSource() }
                val isHovered by src.collectIsHoveredAsState()
                // When the pointer moves between stars, the new star's enter and the old star's
                // exit can land in either order. Hover is cleared only if it still points at this
                // star, so a late exit never wipes the newer star's preview.
                LaunchedEffect(isHovered) {
                    if (isHovered) hover = n else if (hover == n) hover = 0
                }
                Box(
                    Modifier.hoverable(src).clickable(src, indication = null) { chosen = n }
                        .pointerHoverIcon(PointerIcon.Hand),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Txt(if (n <= shown) "★" else "☆", size = 38.sp, color = if (n <= shown) Signal else Color(0xFF4D5860))
                }
            }
            // Plural only above one: 1 gives "1 étoile", 3 gives "3 étoiles".
            Txt("   " + (if (shown > 0) "$shown étoile${if (shown > 1) "s" else ""}" else "Cliquez sur une étoile") +
                (if (initialRating > 0) "  (actuellement ${initialRating})" else ""),
                color = Color(0xFFC5CDD6), size = 14.sp)
        }

        Box(
            Modifier.fillMaxWidth().heightIn(min = 110.dp).background(Ink, RoundedCornerShape(8.dp))
                .border(2.dp, FocusRing.copy(alpha = 0.7f), RoundedCornerShape(8.dp)).padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder sits in the same Box under the field and shows only while the text
            // is empty.
            if (text.isEmpty()) Txt("Votre avis, facultatif : quelques mots sur ce titre…", color = Muted, size = 15.sp)
            BasicTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Paper, fontSize = 15.sp), cursorBrush = SolidColor(Accent))
        }
        Txt("${text.length} / 200 · votre nom n'apparaît que par ses 3 premières lettres", color = Muted, size = 12.sp)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Stays disabled until a rating from 1 to 5 is set, so an initialRating of 0 means the
            // user must click a star first. The comment may be empty.
            Btn("Valider", primary = true, enabled = chosen in 1..5) { onValidate(text, chosen) }
            Btn("Annuler") { onCancel() }
        }
    }
}
