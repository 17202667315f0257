package tv.soldefen.desktop.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import java.text.Normalizer
import kotlin.math.cos
import kotlin.math.sin

/*
 * Icônes du rail latéral, DESSINÉES au Canvas et non issues d'une police.
 *
 * Le choix d'icône d'un genre se fait ici, par mots-clés sur son nom.
 */

/** Mots-clés (sans accent, au singulier) reconnus dans le nom d'un genre. */
private val keywords =
    listOf(
        "film" to RailIconKind.MOVIE,
        "serie" to RailIconKind.TV,
        "spectacle" to RailIconKind.MIC,
    )

/** Retire les accents de [text] et le passe en minuscules. */
fun fold(text: String): String = Regex("\\p{Mn}+").replace(Normalizer.normalize(text, Normalizer.Form.NFD), "").lowercase()

/** Les 3 premières lettres ou chiffres des mots [words] mis bout à bout, en majuscules. */
private fun tagOf(words: List<String>): String = words.joinToString("").filter { it.isLetterOrDigit() }.take(3).uppercase()

/**
 * Icône et tag d'une entrée du rail. `home`, `search` et `settings` sont des
 * entrées fixes, sans tag. Pour un genre, le premier mot du nom qui est un
 * mot-clé (au singulier ou au pluriel) donne l'icône, et le tag est tiré des
 * mots qui le suivent ; sans mot-clé, c'est un dossier et le tag du nom entier.
 */
internal fun railLook(
    id: String,
    title: String,
): RailLook {
    // Fixed ids are checked before the title, so their title never changes their icon.
    if (id == "home") return RailLook(RailIconKind.HOME, "")
    if (id == "search") return RailLook(RailIconKind.SEARCH, "")
    if (id == "settings") return RailLook(RailIconKind.GEAR, "")
    // A blank title yields no words, so the result is FOLDER with an empty tag.
    val words = Regex("\\s+").split(title.trim()).filter { it.isNotBlank() }
    // The first keyword word in the title decides the icon, even if a later word holds another
    // keyword.
    words.forEachIndexed { index, word ->
        val letters = fold(word).filter { it.isLetter() }
        // Only letters count after folding, so "Séries", "SERIES" and "Films:" all match; the
        // plural is only the key plus "s".
        val match = keywords.firstOrNull { (key, _) -> letters == key || letters == key + "s" }
        if (match != null) {
            // The tag comes from the words after the keyword: "Films d'action" gives "DAC", while
            // "Films" alone gives an empty tag.
            return RailLook(match.second, tagOf(words.drop(index + 1)))
        }
    }
    // Example: "Jazz Live" gives FOLDER with tag "JAZ".
    return RailLook(RailIconKind.FOLDER, tagOf(words))
}

/** Dessine l'icône [kind] en couleur [color] dans l'espace du Canvas. */
internal fun DrawScope.drawRailIcon(kind: RailIconKind, color: Color) {
    val w = size.width
    val h = size.height
    // The stroke scales with the smaller side: on a 48 px canvas it is about 4.1 px wide.
    val stroke =
        Stroke(
            width = size.minDimension * 0.085f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )

    // Point en coordonnées relatives (0..1) à la taille du Canvas.
    fun p(
        x: Float,
        y: Float,
    ) = Offset(x * w, y * h)
    when (kind) {
        RailIconKind.HOME -> {
            val roof =
                Path().apply {
                    moveTo(0.12f * w, 0.50f * h)
                    lineTo(0.50f * w, 0.16f * h)
                    lineTo(0.88f * w, 0.50f * h)
                }
            drawPath(roof, color, style = stroke)
            val body =
                Path().apply {
                    // The walls are left open at the top and start below the roof line, so no line
                    // crosses the roof.
                    moveTo(0.24f * w, 0.44f * h)
                    lineTo(0.24f * w, 0.84f * h)
                    lineTo(0.76f * w, 0.84f * h)
                    lineTo(0.76f * w, 0.44f * h)
                }
            drawPath(body, color, style = stroke)
            drawLine(color, p(0.5f, 0.84f), p(0.5f, 0.62f), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        RailIconKind.MOVIE -> {
            drawRoundRect(
                color,
                topLeft = p(0.14f, 0.40f),
                size = Size(0.72f * w, 0.44f * h),
                cornerRadius = CornerRadius(0.05f * w),
                style = stroke,
            )
            drawRoundRect(
                color,
                topLeft = p(0.14f, 0.18f),
                size = Size(0.72f * w, 0.18f * h),
                cornerRadius = CornerRadius(0.05f * w),
                style = stroke,
            )
            // Each slash drops from 0.18 to 0.36, so it spans exactly the top strip.
            for (x in listOf(0.38f, 0.58f, 0.78f)) {
                drawLine(color, p(x, 0.18f), p(x - 0.10f, 0.36f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            }
        }
        RailIconKind.TV -> {
            drawRoundRect(
                color,
                topLeft = p(0.12f, 0.30f),
                size = Size(0.76f * w, 0.54f * h),
                cornerRadius = CornerRadius(0.08f * w),
                style = stroke,
            )
            drawLine(color, p(0.5f, 0.30f), p(0.34f, 0.14f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            drawLine(color, p(0.5f, 0.30f), p(0.66f, 0.14f), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        RailIconKind.MIC -> {
            drawRoundRect(
                color,
                topLeft = p(0.38f, 0.10f),
                size = Size(0.24f * w, 0.40f * h),
                cornerRadius = CornerRadius(0.12f * w),
                style = stroke,
            )
            // The arc runs clockwise from 3 o'clock through 180°, so it draws the lower half. Its
            // bottom, at 0.28 + 0.50 = 0.78, is where the stem starts.
            drawArc(
                color,
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = p(0.25f, 0.28f),
                size = Size(0.50f * w, 0.50f * h),
                style = stroke,
            )
            drawLine(color, p(0.5f, 0.78f), p(0.5f, 0.90f), strokeWidth = stroke.width, cap = StrokeCap.Round)
            drawLine(color, p(0.36f, 0.90f), p(0.64f, 0.90f), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        RailIconKind.GEAR -> {
            val c = p(0.5f, 0.5f)
            // Eight teeth sit 45° apart, running from 0.26 to 0.40. They start just outside the
            // 0.25 ring.
            for (i in 0 until 8) {
                val a = Math.toRadians(i * 45.0)
                val dx = cos(a).toFloat()
                val dy = sin(a).toFloat()
                drawLine(
                    color,
                    Offset(c.x + dx * 0.26f * w, c.y + dy * 0.26f * h),
                    Offset(c.x + dx * 0.40f * w, c.y + dy * 0.40f * h),
                    strokeWidth = stroke.width * 1.3f,
                    cap = StrokeCap.Round,
                )
            }
            // The ring radii follow the width only, while the teeth follow both axes. They line up
            // only on a square canvas.
            drawCircle(color, radius = 0.25f * w, center = c, style = stroke)
            drawCircle(color, radius = 0.09f * w, center = c, style = stroke)
        }
        RailIconKind.SEARCH -> {
            drawCircle(color, radius = 0.26f * w, center = p(0.44f, 0.44f), style = stroke)
            // The handle starts about 0.28 from the lens centre, just outside its 0.26 radius.
            drawLine(color, p(0.64f, 0.64f), p(0.86f, 0.86f), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        RailIconKind.FOLDER -> {
            val folder =
                Path().apply {
                    moveTo(0.12f * w, 0.24f * h)
                    lineTo(0.40f * w, 0.24f * h)
                    lineTo(0.48f * w, 0.36f * h)
                    lineTo(0.88f * w, 0.36f * h)
                    lineTo(0.88f * w, 0.80f * h)
                    lineTo(0.12f * w, 0.80f * h)
                    close()
                }
            drawPath(folder, color, style = stroke)
        }
    }
}
