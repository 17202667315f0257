package tv.soldefen.desktop.ui

import kotlin.math.max
import kotlin.math.min

/**
 * Détecte la boîte de vidéo dans une image BGRA en écartant les bandes noires
 * sur les bords. Le recadrage est recalculé toutes les 12 images (ou tant
 * qu'aucun n'est connu) et ne fait que s'élargir.
 */
internal class Letterbox {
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
