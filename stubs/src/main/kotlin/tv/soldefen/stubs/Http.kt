package tv.soldefen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/*
 * Plumbing shared by the stand-ins (it stands for no host itself): one JDK HttpServer per host on
 * 127.0.0.1, a log line per request on stdout, query parsing, JSON/HTML answers and files served with
 * HTTP Range (mpv seeks with Range requests).
 */

/** One request being answered; [path] is URL-decoded, [query] too. */
class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path ?: "/"
    val query: Map<String, String> = parseQuery(ex.requestURI.rawQuery)
    var status = 0

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** A query parameter, else the header of the same name (Plex accepts both). */
    fun param(name: String): String? = query[name] ?: header(name)

    val body: String by lazy { ex.requestBody.readBytes().decodeToString() }

    fun bytes(code: Int, data: ByteArray, type: String) {
        status = code
        ex.responseHeaders["Content-Type"] = type
        if (method == "HEAD" || data.isEmpty()) {
            ex.responseHeaders["Content-Length"] = data.size.toString()
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, data.size.toLong())
            ex.responseBody.use { it.write(data) }
        }
    }

    fun text(code: Int, text: String, type: String = "text/plain; charset=utf-8") = bytes(code, text.toByteArray(), type)

    fun json(code: Int, value: JsonElement) = text(code, value.toString(), "application/json; charset=utf-8")

    fun html(code: Int, page: String) = text(code, page, "text/html; charset=utf-8")

    /** Sends [file] whole or the byte range asked by a `Range: bytes=a-b` header (206). */
    fun file(file: File, type: String, name: String? = null) {
        val length = file.length()
        val h = ex.responseHeaders
        h["Content-Type"] = type
        h["Accept-Ranges"] = "bytes"
        if (name != null) h["Content-Disposition"] = "attachment; filename=\"${name.replace("\"", "")}\""
        var start = 0L
        var end = length - 1
        var code = 200
        val range = Regex("""bytes=(\d*)-(\d*)""").matchEntire(header("Range")?.trim().orEmpty())
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) start = (length - (b.toLongOrNull() ?: 0)).coerceAtLeast(0)
            else {
                start = a.toLong()
                if (b.isNotEmpty()) end = minOf(b.toLong(), length - 1)
            }
            if (start >= length || start > end) {
                h["Content-Range"] = "bytes */$length"
                return bytes(416, ByteArray(0), type)
            }
            code = 206
            h["Content-Range"] = "bytes $start-$end/$length"
        }
        val count = end - start + 1
        status = code
        if (method == "HEAD" || count <= 0) {
            h["Content-Length"] = count.coerceAtLeast(0).toString()
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, count)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            ex.responseBody.use { out ->
                val buf = ByteArray(64 * 1024)
                var left = count
                while (left > 0) {
                    val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    out.write(buf, 0, n)
                    left -= n
                }
            }
        }
    }
}

fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = it.substringAfter('=', "")
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

/** Starts the stand-in [name] on 127.0.0.1:[port]; each request is logged once answered. */
fun serve(name: String, port: Int, handler: (Call) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
    server.createContext("/") { ex ->
        val call = Call(ex)
        try {
            handler(call)
            if (call.status == 0) call.text(404, "introuvable : ${call.path}")
        } catch (_: IOException) {
            // The client closed the connection (mpv does on every seek).
        } catch (e: Exception) {
            e.printStackTrace()
            if (call.status == 0) runCatching { call.text(500, e.toString()) }
        } finally {
            val q = ex.requestURI.rawQuery?.let { "?" + it.replace(Regex("(X-Plex-Token=)[^&]*"), "$1…") }.orEmpty()
            println("[$name] ${call.method} ${call.path}$q → ${call.status}")
            ex.close()
        }
    }
    server.executor = Executors.newCachedThreadPool()
    server.start()
    println("[$name] http://127.0.0.1:$port")
    return server
}

/** A JSON value from plain Kotlin values (maps, lists, strings, numbers, booleans, null). */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map { json(it) })
    else -> JsonPrimitive(value.toString())
}

/** A JSON object; null values are left out. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = json(pairs.toMap()) as JsonObject

/** Minimal HTML escaping for the pages. */
fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** Content type of a media/image/text file by its extension. */
fun typeOf(file: File): String = when (file.extension.lowercase()) {
    "mkv" -> "video/x-matroska"
    "mp4", "m4v" -> "video/mp4"
    "mov" -> "video/quicktime"
    "webm" -> "video/webm"
    "m4a" -> "audio/mp4"
    "mp3" -> "audio/mpeg"
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    "srt" -> "application/x-subrip"
    "vtt" -> "text/vtt"
    "txt" -> "text/plain; charset=utf-8"
    "msi" -> "application/x-msi"
    else -> "application/octet-stream"
}
