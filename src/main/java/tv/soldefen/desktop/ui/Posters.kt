package tv.soldefen.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image
import tv.soldefen.desktop.sys.AppPaths

/**
 * Disk + memory cached poster loading for the Compose Desktop grid.
 *
 * SHA-1 of the URL with the `X-Plex-Token` stripped keys the file in
 * `AppPaths.posters`, so the same artwork survives token rotation. A bounded
 * in-memory LRU sits on top so scrolling doesn't re-decode.
 */
object Posters {
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Cap concurrent network fetches. */
    private val gate = Semaphore(6)

    /** Cap on the in-memory LRU. */
    private const val MEMORY_MAX = 600
    /**
     * Access order is on, so every read moves the entry to the newest end; this is why even
     * cached() reads hold the lock.
     */
    private val memory = object : LinkedHashMap<String, ImageBitmap>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) =
            size > MEMORY_MAX
    }

    /** Stable file key from the URL minus the (rotating) auth token. */
    private fun key(url: String): String {
        // Removes the token whether it is the first or a later parameter, e.g.
        // "p?X-Plex-Token=abc&w=300" becomes "p&w=300", so the key is the same across tokens.
        val cleaned = url.replace(Regex("[?&]X-Plex-Token=[^&]*"), "")
        val bytes = MessageDigest.getInstance("SHA-1").digest(cleaned.toByteArray())
        // 20 digest bytes give a 40-character lowercase hex name.
        return bytes.joinToString("") { b -> "%02x".format(b) }
    }

    /** Trim the disk cache to [maxBytes] by deleting oldest files first. */
    fun prune(maxBytes: Long = 600L * 1024 * 1024): Result<Unit> = runCatching {
        val all = AppPaths.posters.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.lastModified() }
        var total = all.sumOf { it.length() }
        for (f in all) {
            if (total <= maxBytes) break
            total -= f.length()
            f.delete()
        }
    }

    /** Returns a poster if the in-memory cache already has one of the sources; null otherwise. */
    fun cached(sources: List<String>): ImageBitmap? {
        synchronized(memory) {
            for (u in sources) memory[key(u)]?.let { return it }
        }
        return null
    }

    /** Loads the first source (poster, then fallbacks) that yields a decodable image. */
    suspend fun load(sources: List<String>): ImageBitmap? {
        cached(sources)?.let { return it }
        return withContext(Dispatchers.IO) {
            for (url in sources) {
                val k = key(url)
                val file = File(AppPaths.posters, "$k.img")
                // An empty file counts as missing and is fetched again.
                val bytes = if (file.isFile && file.length() > 0) {
                    // Refreshing the timestamp makes prune() delete the least recently used files
                    // first, not the oldest downloads.
                    runCatching { file.setLastModified(System.currentTimeMillis()) }
                    runCatching { file.readBytes() }.getOrNull()
                } else {
                    // Only the network call takes a permit. A failed write is ignored and the
                    // fetched image is still used.
                    gate.withPermit { fetch(url) }?.also { body ->
                        runCatching { file.writeBytes(body) }
                    }
                } ?: continue
                // Undecodable bytes fall through to the next source.
                val img = decode(bytes) ?: continue
                synchronized(memory) { memory[k] = img }
                return@withContext img
            }
            null
        }
    }

    private fun fetch(url: String): ByteArray? = runCatching {
        http.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
            if (!r.isSuccessful) null else r.body?.bytes()
        }
    }.getOrNull()

    private fun decode(bytes: ByteArray): ImageBitmap? = runCatching {
        Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }.getOrNull()
}

@Composable
fun RemoteImage(sources: List<String>, placeholder: String, modifier: Modifier = Modifier) {
    // Keyed on sources, so a new list resets the state and starts from the cached bitmap, which
    // shows on the first frame without a load.
    var image by remember(sources) { mutableStateOf(Posters.cached(sources)) }
    LaunchedEffect(sources) {
        // Loads only on a cache miss; an empty list never loads and keeps the placeholder.
        if (image == null && sources.isNotEmpty()) image = Posters.load(sources)
    }
    // Local copy, since a delegated var cannot be smart-cast to non-null.
    val loaded = image
    if (loaded != null) {
        Image(bitmap = loaded, contentDescription = placeholder, contentScale = ContentScale.Crop, modifier = modifier)
    } else {
        Box(modifier.background(Panel), contentAlignment = Alignment.Center) {
            Txt(placeholder, color = Muted, size = 12.sp, lines = 3)
        }
    }
}
