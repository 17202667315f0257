package tv.soldefen.desktop.player

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets
import kotlin.text.Regex
import tv.soldefen.desktop.sys.AppPaths
import tv.soldefen.desktop.sys.Log

/**
 * Persistent mpv log file: `mpv.log` in the app's log directory.
 *
 * Lines are redacted and Plex tokens masked before writing. If the file can't be
 * opened or written, lines are silently dropped.
 */
class MpvLogFile {
    /**
     * Opening truncates any previous mpv.log.
     */
    private val writer: BufferedWriter? = runCatching {
        val file = File(AppPaths.logs, "mpv.log")
        BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 8 * 1024)
    }.getOrNull()

    private val stamp = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    @Synchronized
    fun line(text: String) {
        // $1 keeps the header name and its whitespace, so only the token value becomes dots.
        val redacted = Log.redact(text).replace(Regex("""(X-Plex-Token:\s*)\S+"""), "$1•••")
        runCatching {
            writer?.write(LocalTime.now().format(stamp) + " " + redacted + "\n")
            // Flushed per line so the file stays current if the process dies.
            writer?.flush()
        }
    }
}
