package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.skia.Image

/** SoldeFen palette. */
internal val Ink = Color(0xFF121418)
internal val Panel = Color(0xFF1C2128)
internal val Accent = Color(0xFF3DBEBF)   // primary accent
internal val Signal = Color(0xFFE39A3C)
internal val Paper = Color(0xFFF4F1EA)
internal val Muted = Color(0xFF9AA3AD)
internal val FocusRing = Color(0xFFE8C07A)
internal val Danger = Color(0xFFE06C6C)

/** Plain text via core BasicText, ellipsized after [lines] lines. */
@Composable
internal fun Txt(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Paper,
    size: TextUnit = 14.sp,
    weight: FontWeight = FontWeight.Normal,
    lines: Int = Int.MAX_VALUE,
) = BasicText(
    text = text,
    modifier = modifier,
    style = TextStyle(color = color, fontSize = size, fontWeight = weight),
    overflow = TextOverflow.Ellipsis,
    maxLines = lines,
)

/** A fully-custom button with a BasicText label.
 *  Draws a focus ring on hover/keyboard focus so it reads as interactive when the
 *  pointer passes over it. clickable is given no indication, so the ring is the only
 *  visual feedback. */
@Composable
internal fun Btn(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // One source feeds both hoverable and clickable, so hover and keyboard focus are read from the
    // same state; remember keeps it across recompositions so the collected state isn't reset.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    // A disabled button never shows the ring, even while hovered or focused.
    val lit = enabled && (hovered || focused)
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .background(if (primary) Accent else Panel, shape)
            // Focus ring drawn on the rounded shape so it follows the corners.
            // A selected button keeps an accent outline.
            .border(2.dp, if (lit) FocusRing else if (selected) Accent else Color.Transparent, shape)
            .hoverable(source)
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The disabled check comes first, so a disabled primary button gets Muted text, not Ink;
        // the label is held to one line and ellipsized.
        Txt(
            text = label,
            color = if (!enabled) Muted else if (primary) Ink else Paper,
            size = 14.sp,
            weight = FontWeight.SemiBold,
            lines = 1,
        )
    }
}

/** Decodes an image bundled on the classpath as a draw-ready bitmap via Skia.
 *  Returns null if the resource is missing or can't be decoded. */
internal fun resourceImage(name: String): ImageBitmap? = try {
    // Resolved through the thread's context class loader; a missing name gives null rather than an
    // exception.
    val res = Thread.currentThread().contextClassLoader.getResourceAsStream(name)
    if (res == null) {
        null
    } else {
        // use closes the stream even when reading throws.
        val bytes = res.use { it.readBytes() }
        Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }
} catch (e: Throwable) {
    // Any Throwable from lookup, reading or decoding ends here, so callers only ever see null on
    // failure.
    null
}
