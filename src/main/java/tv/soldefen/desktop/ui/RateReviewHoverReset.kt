package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

// Tracks the hovered star: sets it while hovered, clears it when this star stops being hovered.
private suspend fun rateReviewHoverReset(
    index: Int,
    hovered: State<Boolean>,
    hover: MutableIntState,
) {
    // Clear only if this star still owns hover, so another star that just became hovered keeps its
    // index; 0 means none.
    if (hovered.value) hover.intValue = index
    else if (hover.intValue == index) hover.intValue = 0
}
