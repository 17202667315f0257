package tv.soldefen.desktop.sys

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Journal écrit dans un fichier, avec affichage console.
 */
object Log {

    /**
     * The size is checked once, on first use. A file that passes 2 MB while the program runs keeps
     * growing until the next start.
     */
    private val file: File by lazy {
        File(AppPaths.logs, "soldefen.log").also {
            // Au-delà de ~2 Mo, on repart à neuf.
            if (it.length() > 2_000_000) it.delete()
        }
    }

    @Synchronized
    fun i(message: String) {
        val line = "${LocalDateTime.now().format(stamp)}  ${redact(message)}"
        println(line)
        // A failed write is ignored, but the line has already gone to the console.
        runCatching { file.appendText(line + "\n") }
    }

    fun e(message: String, error: Throwable?) {
        val trace = error?.let {
            val writer = StringWriter().also { sw -> it.printStackTrace(PrintWriter(sw)) }
            writer.toString()
        } ?: ""
        // Goes through i(), so it is serialised and the token is masked.
        i("ERREUR $message ${error?.message ?: ""}\n$trace")
    }

    /** Masque la valeur du jeton Plex (X-Plex-Token) dans le texte journalisé. */
    fun redact(text: String): String =
        text.replace(Regex("(X-Plex-Token=)[^&\\s]+"), "$1•••")

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
}
