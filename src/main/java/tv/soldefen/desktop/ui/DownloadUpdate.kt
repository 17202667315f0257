/*
 * Downloads an update offer through Updater, returning the file or the caught failure in a Result
 * while progress flows into shared UI state.
 */
package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import java.io.File
import tv.soldefen.desktop.sys.UpdateOffer
import tv.soldefen.desktop.sys.Updater

/** Télécharge et publie la progression reçue. */
internal fun downloadUpdate(
    offer: UpdateOffer,
    update: MutableState<UpdateUi>,
): Result<File> = runCatching {
    // Each progress value builds a new UpdateUi with copy, which changes only progress and assigns
    // a fresh value to the state.
    Updater.download(offer) { p -> update.value = update.value.copy(progress = p) }
}
