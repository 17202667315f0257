package tv.soldefen.desktop.sys

import java.io.File

/** A single file of a download: source URL, local target and expected size. */
data class DownloadFile(
    val url: String,
    val target: File,
    val size: Long = 0,
)
