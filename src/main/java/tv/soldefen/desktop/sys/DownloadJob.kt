/*
 * Holds one download's progress as Compose state, so any composable reading these fields
 * recomposes on change; total starts as the sum of the declared file sizes, so files of size 0 add
 * nothing.
 */
package tv.soldefen.desktop.sys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

class DownloadJob(
    val title: String,
    val files: List<DownloadFile>,
    val token: String,
    val folder: File,
) {
    var state by mutableStateOf(DownloadState.WAITING)
    var done by mutableLongStateOf(0L)
    var total by mutableLongStateOf(files.sumOf { it.size })
    var speed by mutableLongStateOf(0L)
    var message by mutableStateOf("")
    var fileIndex by mutableStateOf(0)
    val active get() = state == DownloadState.WAITING || state == DownloadState.RUNNING

    /** Volatile because it is read from other threads. */
    @Volatile var cancelled = false
        private set

    /**
     * Only a waiting job is marked cancelled here; a running job keeps its state, and stopping it
     * depends on code that reads the flag.
     */
    fun cancel() { cancelled = true; if (state == DownloadState.WAITING) state = DownloadState.CANCELLED }
}
