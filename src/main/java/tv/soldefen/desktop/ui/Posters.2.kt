package tv.soldefen.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp

@Composable
fun RemoteImage(sources: List<String>, placeholder: String, modifier: Modifier = Modifier) {
    // Keyed on sources, so a new list resets the state and starts from the cached bitmap, which
    // shows on the first frame without a load.
    var image by remember(sources) { mutableStateOf(Posters.cached(sources)) }
    LaunchedEffect(sources) {
        // Loads only on a cache miss; an empty list never loads and keeps the placeholder.
        if (image == null && sources.isNotEmpty()) image = Posters.load(sources)
    }
    // Local copy, since a delegated var cannot be smart-cast to non-null.
    val loaded = image
    if (loaded != null) {
        Image(bitmap = loaded, contentDescription = placeholder, contentScale = ContentScale.Crop, modifier = modifier)
    } else {
        Box(modifier.background(Panel), contentAlignment = Alignment.Center) {
            Txt(placeholder, color = Muted, size = 12.sp, lines = 3)
        }
    }
}
