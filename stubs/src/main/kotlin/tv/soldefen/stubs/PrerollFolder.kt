package tv.soldefen.stubs

import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stands for the web folder of preroll clips that Prerolls reads (Prerolls.BASE): a path ending in `/`
 * answers a web-server style HTML index of the folder's files, one link per line followed by the file's
 * date and size (the shape Prerolls.parse reads); any other path serves the file of that name, with Range.
 */
class PrerollFolder(private val dir: File) {
    private val date = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH)

    fun handle(c: Call) {
        if (!c.path.endsWith("/")) {
            val f = File(dir, c.path.substringAfterLast('/')).takeIf { it.isFile } ?: return
            return c.file(f, typeOf(f))
        }
        val lines = dir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.joinToString("\n") {
            val href = URLEncoder.encode(it.name, Charsets.UTF_8).replace("+", "%20")
            "<a href=\"$href\">${esc(it.name)}</a>${" ".repeat((50 - it.name.length).coerceAtLeast(1))}" +
                "${date.format(Date(it.lastModified()))} ${it.length().toString().padStart(12)}"
        }
        c.html(200, "<html>\n<head><title>Index of ${esc(c.path)}</title></head>\n<body>\n<h1>Index of ${esc(c.path)}</h1><hr><pre>" +
            "<a href=\"../\">../</a>\n$lines\n</pre><hr></body>\n</html>\n")
    }
}
