package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

@Composable
fun Modal(onClose: () -> Unit, content: @Composable () -> Unit) {
    // A focusable popup takes keyboard focus, which the review field below needs in order to
    // receive typing.
    Popup(properties = PopupProperties(focusable = true)) {
        // A click anywhere on the dimmed backdrop cancels through onClose, and indication = null
        // draws no ripple over the whole screen.
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xCC000000)).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
            contentAlignment = Alignment.Center,
        ) {
            // Swallows clicks so they do not reach the backdrop and close the modal.
            Box(
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
            ) {
                content()
            }
        }
    }
}

/**
 * The opt-in is needed for onPointerEvent on the stars.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RateReviewDialog(
    initial: String,
    initialReview: String?,
    onValidate: (Int, String?) -> Unit,
    onCancel: () -> Unit,
    lang: String,
) {
    // A non-numeric initial rating starts at 0, meaning no star chosen. These values are
    // remembered without keys, so a later change to initial or initialReview does not reset them.
    var chosen by remember { mutableIntStateOf(initial.toIntOrNull() ?: 0) }
    var hover by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf(initialReview.orEmpty()) }
    // Any language other than "fr" falls back to English text.
    val fr = lang == "fr"

    Modal(onClose = onCancel) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(P.BgRail)
                .padding(horizontal = 34.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (fr) "Votre évaluation" else "Your rating",
                color = P.InkHigh,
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
                    val hovered by starSource.collectIsHoveredAsState()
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
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        StarGlyph(
                            level = if (hovered) hover else chosen,
                            slot = i,
                            color = Warm.Honey,
                            size = 30.dp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(22.dp))
            BasicTextField(
                value = text,
                // Reviews are capped at 200 characters.
                onValueChange = { text = it.take(200) },
                singleLine = false,
                textStyle = TextStyle(color = P.InkHigh, fontSize = 14.sp, fontWeight = FontWeight.Normal),
                cursorBrush = SolidColor(Warm.Honey),
                modifier = Modifier.fillMaxWidth().pointerHint(PointerHint.Text),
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
                                text = if (fr) "Écrire une critique… (facultatif)" else "Write a review… (optional)",
                                color = P.InkLow,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                            )
                        }
                        inner()
                    }
                },
            )

            Spacer(Modifier.height(22.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ModalButton(
                    text = if (fr) "Annuler" else "Cancel",
                    modifier = Modifier.weight(1f),
                    primary = false,
                    onClick = onCancel,
                )

                ModalButton(
                    text = if (fr) "Valider" else "Validate",
                    modifier = Modifier.weight(1f),
                    primary = true,
                ) {
                    // Surrounding whitespace is trimmed before sending. If the trimmed text is
                    // empty, null is passed only when initial is blank; otherwise an empty string
                    // is passed.
                    val review = text.trim()
                    // An empty review is sent as null unless it replaces a non-blank initial one.
                    onValidate(chosen, if (review.isEmpty() && initial.isBlank()) null else review)
                }
            }

            Spacer(Modifier.height(12.dp))
            // Removing sends rating 0 with a null review, and this is not blocked when nothing is
            // chosen. Validate with no star chosen also sends 0, so both paths produce the same
            // rating.
            Text(
                text = if (fr) "Retirer la note" else "Remove rating",
                color = P.InkLow,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.pointerHint(PointerHint.Action).clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onValidate(0, null) },
            )
        }
    }
}
