package tv.soldefen.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image as SkiaImage
import org.jetbrains.skia.ImageInfo
import tv.soldefen.desktop.BuildInfo
import tv.soldefen.desktop.player.MpvRuntime
import tv.soldefen.desktop.sys.Log
import tv.soldefen.mpv.Mpv
import tv.soldefen.mpv.MpvFrames
import tv.soldefen.plex.isFrenchClip
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import kotlin.math.max
import kotlin.math.min

// Taille des images demandées à mpv.
private const val CAPTURE_WIDTH = 960
private const val CAPTURE_HEIGHT = 540

/** Le trailer servant de fond, ou null s'il n'y en a pas. */
fun backgroundClip(extras: List<Metadata>): Metadata? {
    // Les extras de type 11 ou 10 passent avant tout : on prend le plus court,
    // en préférant les clips français quand il y en a. Sinon, le premier trailer.
    val promos = extras.filter { it.extraType == 11 || it.extraType == 10 }
    if (promos.isNotEmpty()) {
        // Falls back to all promos when none is French.
        val pool = promos.filter { it.isFrenchClip() }.ifEmpty { promos }
        // A duration of zero or less sorts as Long.MAX_VALUE, so clips of unknown length come
        // last. The pool is never empty here.
        return pool.minByOrNull { if (it.duration > 0) it.duration else Long.MAX_VALUE }
    }
    return extras.firstOrNull { it.extraType == 1 || it.type.equals("trailer", ignoreCase = true) }
}

/** URL directement lisible depuis un extra, ou null. */
fun clipUrl(server: ServerEndpoint, clip: Metadata): String? {
    val part = clip.media.firstOrNull()?.part?.firstOrNull() ?: return null
    val key = part.key.takeIf { it.isNotBlank() } ?: return null
    if (key.startsWith("http")) return key
    // trimEnd keeps the slash from doubling when the key starts with one.
    return server.uri.trimEnd('/') + key
}

/** Jeton à joindre à la lecture de [url] : celui du serveur, rien pour une adresse hors du serveur. */
fun clipToken(server: ServerEndpoint, url: String?): String =
    if (url != null && url.startsWith(server.uri.trimEnd('/') + "/")) server.accessToken else ""

/** Lecteur de fond animé : mpv muet, dont les images sont dessinées dans la composition. */
@Composable
fun BackgroundVideo(url: String?, token: String, modifier: Modifier = Modifier, onShown: (Boolean) -> Unit = {}) {
    // Keyed on url, so a new clip never shows the last frame of the previous one.
    var frame by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var playerRef by remember(url) { mutableStateOf<MpvFrames?>(null) }

    DisposableEffect(url) {
        // onDispose must be returned on both branches. The player from the previous url is
        // released when the key changes.
        if (url == null) return@DisposableEffect onDispose { }

        // mpv est créé hors du thread de composition.
        var created: MpvFrames? = null
        var cancelled = false
        val lock = Any()
        val worker = Thread({
            try {
                val mpv = Mpv.create(
                    MpvRuntime.lib(),
                    wid = -1,
                    options = linkedMapOf<String, String>(
                        "load-scripts" to "no",
                        "ytdl" to "no",
                        "ao" to "null",
                        "mute" to "yes",
                        "loop-file" to "inf",
                        "hwdec" to "auto-copy-safe",
                        "scale" to "bilinear",
                        "dscale" to "bilinear",
                        "http-header-fields" to "X-Plex-Token: $token",
                        "user-agent" to "Soldefen/${BuildInfo.VERSION}",
                        // En pause dès le départ si la lecture principale est active
                        "pause" to if (Playback.active) "yes" else "no",
                    )
                )
                val bars = Letterbox()
                val frames = MpvFrames(mpv, CAPTURE_WIDTH, CAPTURE_HEIGHT) { pixels, w, h ->
                    // drop black bars
                    val crop = bars.measure(pixels, w, h) ?: return@MpvFrames

                    val cw = crop.right - crop.left
                    val ch = crop.bottom - crop.top
                    // Copies the crop box row by row, cw * 4 bytes per row starting at ((top + y)
                    // * w + left) * 4. With 960x540 and bars above 60 and below 480, ch is 420 and
                    // the buffer is 960 * 420 * 4 = 1,612,800 bytes.
                    val cropped = ByteArray(cw * ch * 4)
                    for (y in 0 until ch) {
                        System.arraycopy(
                            /* src = */ pixels,
                            /* srcPos = */ ((crop.top + y) * w + crop.left) * 4,
                            /* dest = */ cropped,
                            /* destPos = */ y * cw * 4,
                            /* length = */ cw * 4,
                        )
                    }

                    val info = ImageInfo(cw, ch, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
                    frame = SkiaImage.makeRaster(info, cropped, cw * 4).toComposeImageBitmap()
                }
                // Handshake with onDispose: if disposal already ran, the worker closes the player
                // itself; otherwise it records it so disposal closes it. Either way it is closed
                // exactly once.
                val abort = synchronized(lock) {
                    if (cancelled) {
                        // L'effet a déjà été libéré : le lecteur ne sert plus
                        frames.close()
                        true
                    } else {
                        created = frames
                        false
                    }
                }
                if (abort) return@Thread
                playerRef = frames
                mpv.load(url)
            } catch (error: Throwable) {
                Log.e("Fond animé", error)
            }
        }, "fond-anime")
        // Daemon threads never hold the JVM open at exit.
        worker.isDaemon = true
        worker.start()

        onDispose {
            Thread({
                // Attend la fin de la création (5 s au plus), puis ferme le lecteur hors du thread UI
                runCatching { worker.join(5000) }
                val owned = synchronized(lock) {
                    cancelled = true
                    created
                }
                runCatching { owned?.close() }
            }, "fond-anime-fin").apply { isDaemon = true }.start()
        }

    }

    // Le fond est en pause tant que la lecture principale est active.
    LaunchedEffect(playerRef, Playback.active) {
        val p = playerRef ?: return@LaunchedEffect
        val pause = if (Playback.active) "yes" else "no"
        // The pause is set off the composition thread, and failures are ignored.
        Thread { runCatching { p.mpv.set("pause", pause) } }.start()
    }

    val image = frame
    // Keyed on the boolean, so onShown fires only when visibility changes.
    LaunchedEffect(image != null) { onShown(image != null) }
    val alpha by animateFloatAsState(if (image != null) 1f else 0f)

    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = modifier.alpha(alpha),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Détecte la boîte de vidéo dans une image BGRA en écartant les bandes noires
 * sur les bords. Le recadrage est recalculé toutes les 12 images (ou tant
 * qu'aucun n'est connu) et ne fait que s'élargir.
 */
private class Letterbox {
    private var crop: Crop? = null
    private var count = 0
    fun measure(pixels: ByteArray, w: Int, h: Int): Crop? {
        // Detection runs on frames 0, 12, 24… and on every frame until a first crop is found. A
        // frame that fails detection keeps the previous crop.
        if (count++ % 12 == 0 || crop == null) {
            detect(pixels, w, h)?.let { fresh ->
                // Union avec le cadrage connu : il ne rétrécit jamais.
                crop = crop?.let {
                    Crop(
                        min(it.left, fresh.left), min(it.top, fresh.top),
                        max(it.right, fresh.right), max(it.bottom, fresh.bottom),
                    )
                } ?: fresh
            }
        }
        return crop
    }
    /** Un pixel compte comme lumineux si un canal dépasse 30/255 (≈12 %). */
    private fun bright(p: ByteArray, w: Int, x: Int, y: Int): Boolean {
        // Assumes 4 bytes per pixel and rows exactly w*4 bytes long. Only the first three bytes
        // are tested, so alpha never counts.
        val i = (y * w + x) * 4
        return (p[i].toInt() and 255) > 30 || (p[i + 1].toInt() and 255) > 30 ||
            (p[i + 2].toInt() and 255) > 30
    }
    private fun rowLit(p: ByteArray, w: Int, y: Int, x0: Int, x1: Int): Boolean {
        var n = 0
        var x = x0
        while (x < x1) { if (bright(p, w, x, y)) n++; x += 4 }
        // Samples every 4th pixel, so n*4 estimates the lit count. The line is lit when more than
        // 2% of the span is lit: at 1920 wide, 480 samples, n ≥ 10.
        return n * 4 * 50 > x1 - x0
    }
    private fun columnLit(p: ByteArray, w: Int, x: Int, y0: Int, y1: Int): Boolean {
        var n = 0
        var y = y0
        while (y < y1) { if (bright(p, w, x, y)) n++; y += 4 }
        return n * 4 * 50 > y1 - y0
    }
    private fun detect(p: ByteArray, w: Int, h: Int): Crop? {
        // 1. bornes verticales : lignes lumineuses sur toute la largeur.
        var top = 0
        while (top < h && !rowLit(p, w, top, 0, w)) top++
        var bot = h
        // bot and right are exclusive bounds.
        while (bot > top && !rowLit(p, w, bot - 1, 0, w)) bot--
        if (bot - top < h * 3 / 10) return null
        // 2. bornes horizontales : colonnes lumineuses dans la plage verticale.
        var left = 0
        while (left < w && !columnLit(p, w, left, top, bot)) left++
        var right = w
        while (right > left && !columnLit(p, w, right - 1, top, bot)) right--
        if (right - left < w * 3 / 10) return null
        // Rentre de 2 pixels sur chaque bord rogné.
        val m = 2
        // The inset applies only to trimmed edges. The coercions keep the box at least 1 pixel
        // wide and tall.
        return Crop(
            (left + if (left > 0) m else 0).coerceAtMost(right - 1),
            (top + if (top > 0) m else 0).coerceAtMost(bot - 1),
            (right - if (right < w) m else 0).coerceAtLeast(left + 1),
            (bot - if (bot < h) m else 0).coerceAtLeast(top + 1),
        )
    }
}

/** Marges de recadrage (gauche, haut, droite, bas). */
private data class Crop(val left: Int, val top: Int, val right: Int, val bottom: Int)
