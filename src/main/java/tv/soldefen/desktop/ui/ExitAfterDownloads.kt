package tv.soldefen.desktop.ui

import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import tv.soldefen.desktop.sys.Downloads

/**
 * Laisse jusqu'à 3 s aux téléchargements en cours, puis quitte le processus.
 */
internal suspend fun exitAfterDownloads() {
    repeat(30) {
        // Once downloads stop, the remaining iterations skip the delay, so exit follows at once.
        if (!Downloads.running()) return@repeat
        delay(100)
    }
    exitProcess(0)
}
