/*
 * Shows one update offer with an install button and a later button. All its state is one UpdateUi
 * held in remember(offer), so a new offer starts from a fresh status. Install marks the state
 * busy, downloads on the IO dispatcher with the state holder passed in, then runs the installer.
 * The process exits with code 0 when both steps succeed; otherwise the error is logged and the
 * buttons come back.
 */
package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.soldefen.desktop.sys.Log
import tv.soldefen.desktop.sys.UpdateOffer
import tv.soldefen.desktop.sys.Updater

/**
 * Bandeau de mise à jour : la version proposée, « Installer » (téléchargement avec sa
 * progression, puis l'installeur est lancé et le programme se ferme) ou « Plus tard ».
 */
@Composable
internal fun UpdateBanner(offer: UpdateOffer, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A progress of -1 hides the bar until a download starts.
    val update = remember(offer) { mutableStateOf(UpdateUi(status = "Soldefen ${offer.version} est disponible.", offerVersion = offer.version)) }
    val ui = update.value
    Row(
        Modifier.widthIn(max = 820.dp).fillMaxWidth().background(Panel, RoundedCornerShape(8.dp)).padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Txt(ui.status, weight = FontWeight.SemiBold, size = 15.sp)
            // A negative progress hides the bar; install sets it to 0 so the empty track shows at
            // once.
            if (ui.progress >= 0f) {
                Box(Modifier.width(320.dp).height(4.dp).background(Ink)) {
                    // The fill is a fraction of the 320 dp track: a progress of 0.5 fills 160 dp.
                    Box(Modifier.fillMaxWidth(ui.progress).fillMaxHeight().background(Accent))
                }
            }
        }
        // busy disables both buttons while the download and install run.
        Btn("Installer", primary = true, enabled = !ui.busy) {
            update.value = ui.copy(status = "Téléchargement de Soldefen ${offer.version}…", busy = true, progress = 0f)
            scope.launch {
                withContext(Dispatchers.IO) {
                    // mapCatching turns an exception thrown by install into a failure, so download
                    // and install errors both reach onFailure.
                    downloadUpdate(offer, update).mapCatching { msi -> Updater.install(msi) }
                }.onSuccess { exitProcess(0) }.onFailure {
                    Log.e("Mise à jour ${offer.version}", it)
                    // It copies the current value, not the ui captured at the click, so changes
                    // made to the state during the download are kept.
                    update.value = update.value.copy(status = "Échec de la mise à jour : ${it.message}", busy = false, progress = -1f)
                }
            }
        }
        Btn("Plus tard", enabled = !ui.busy, onClick = onDismiss)
    }
}
