package tv.soldefen.stubs

import java.io.File
import java.net.URLEncoder
import java.time.Instant

/**
 * Stands for the update server and for GitHub's releases API, both from one folder: the server gives
 * `/dl-win/version.txt` and `/dl-win/{name}.msi`; GitHub's `/repos/{owner}/{repo}/releases/latest` is built
 * from the same folder (tag = the highest version found in version.txt and the .msi names, assets = the .msi
 * files, the one carrying that version first) and its download links are served by the same stand-in.
 */
class Updates(private val dir: File, private val githubPort: Int) {
    private val version = Regex("""\d+(\.\d+)+""")

    /** The update server (Updater.SERVER_DIR). */
    fun server(c: Call) {
        val name = c.path.removePrefix("/dl-win/").takeIf { it != c.path && '/' !in it } ?: return
        val f = File(dir, name).takeIf { it.isFile && (name == "version.txt" || name.endsWith(".msi", true)) } ?: return
        c.file(f, typeOf(f))
    }

    /** GitHub: the latest release and its assets' downloads. */
    fun github(c: Call) {
        val msis = dir.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".msi", true) }
        Regex("/repos/([^/]+)/([^/]+)/releases/latest").matchEntire(c.path)?.destructured?.let { (owner, repo) ->
            val found = (msis.map { it.name } + File(dir, "version.txt").takeIf { it.isFile }?.readText().orEmpty())
                .flatMap { text -> version.findAll(text).map { it.value } }
            val tag = found.maxWithOrNull(::compare)
                ?: return c.json(404, obj("message" to "Not Found"))
            val assets = msis.sortedWith(compareBy<File> { tag !in it.name }.thenBy { it.name }).map {
                val url = "http://127.0.0.1:$githubPort/$owner/$repo/releases/download/v$tag/" +
                    URLEncoder.encode(it.name, Charsets.UTF_8).replace("+", "%20")
                mapOf("name" to it.name, "size" to it.length(), "content_type" to "application/x-msi", "browser_download_url" to url)
            }
            return c.json(200, obj("tag_name" to "v$tag", "name" to "Soldefen $tag", "draft" to false, "prerelease" to false,
                "published_at" to Instant.ofEpochMilli(msis.maxOfOrNull { it.lastModified() } ?: 0).toString(),
                "html_url" to "http://127.0.0.1:$githubPort/$owner/$repo/releases/tag/v$tag", "assets" to assets))
        }
        Regex("/[^/]+/[^/]+/releases/download/[^/]+/([^/]+)").matchEntire(c.path)?.destructured?.let { (name) ->
            msis.firstOrNull { it.name == name }?.let { c.file(it, typeOf(it), it.name) }
        }
    }

    /** Numeric comparison of "1.10.0" with "1.9.2". */
    private fun compare(a: String, b: String): Int {
        val x = a.split('.').map { it.toInt() }
        val y = b.split('.').map { it.toInt() }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }
}
