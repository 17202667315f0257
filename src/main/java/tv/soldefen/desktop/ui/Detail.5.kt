package tv.soldefen.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Layers the backdrop art, the background video on the right and the gradient shades;
// the art fades out once the video is shown.
@Composable
private fun Backdrop(sources: List<String>, videoUrl: String, token: String) {
    // Keyed on videoUrl, so a new URL resets the flag and the art shows again until that video
    // reports itself shown.
    var videoShown by remember(videoUrl) { mutableStateOf(false) }
    val artAlpha by animateFloatAsState(if (videoShown) 0f else 1f, tween(900))
    Box(Modifier.fillMaxSize()) {
        // Once the fade has nearly finished, the art leaves composition entirely instead of being
        // drawn at almost zero alpha; an empty source list never draws it.
        if (sources.isNotEmpty() && artAlpha > 0.01f) {
            RemoteImage(sources, contentDescription = "", modifier = Modifier.fillMaxSize().alpha(artAlpha))
        }
        Box(Modifier.align(Alignment.CenterEnd).fillMaxWidth(0.62f).fillMaxSize()) {
            BackgroundVideo(videoUrl, token, modifier = Modifier.fillMaxSize()) { videoShown = it }
            // Shades the video's left edge from ink to clear so it blends into the backdrop.
            if (videoShown) {
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxWidth(0.20f)
                        .fillMaxSize()
                        .background(Brush.horizontalGradient(listOf(Ink, Ink.copy(alpha = 0.6f), Color.Transparent))),
                )
            }
        }
        // Drawn after the video, these shades sit above it; this one darkens the left side.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Ink, 0.36f to Ink.copy(alpha = 0.94f), 0.55f to Ink.copy(alpha = 0.6f),
                    0.8f to Ink.copy(alpha = 0.25f), 1f to Ink.copy(alpha = 0.3f),
                ),
            ),
        )
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Ink.copy(alpha = 0.72f), 0.18f to Color.Transparent,
                    0.72f to Color.Transparent, 1f to Ink,
                ),
            ),
        )
    }
}
