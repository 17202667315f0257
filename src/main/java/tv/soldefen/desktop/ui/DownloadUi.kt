package tv.soldefen.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

import javax.swing.JFileChooser
import javax.swing.UIManager

import tv.soldefen.desktop.sys.DownloadFile
import tv.soldefen.desktop.sys.DownloadJob
import tv.soldefen.desktop.sys.DownloadState
import tv.soldefen.desktop.sys.Downloads
import tv.soldefen.desktop.sys.Log
import tv.soldefen.desktop.sys.bytesText
import tv.soldefen.desktop.sys.safeFileName
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.MediaPart
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint

/** Nom « d'origine » d'un fichier du serveur (ex. « Inception.2010.mkv »), à défaut [fallback] plus l'extension du conteneur. */
internal fun originalName(part: MediaPart, fallback: String): String {
    // Both '/' and '\\' are treated as separators, so server paths from either system give a bare
    // file name.
    val name = part.file.substringAfterLast('/').substringAfterLast('\\')
    if (name.isNotBlank()) return safeFileName(name)
    // Without a server file name, the container is used as the extension, or "mkv" when it is
    // blank.
    val ext = part.container.ifBlank { "mkv" }
    return safeFileName(fallback) + "." + ext
}

/** Nom de repli lisible d'un élément (épisode ou film). */
internal fun fallbackName(item: Metadata): String =
    if (item.type == "episode") "%s S%02dE%02d - %s".format(item.grandparentTitle, item.parentIndex, item.index, item.title)
    else if (item.year > 0) "${item.title} (${item.year})" else item.title

/** Libellé lisible d'une version de média ("1080p · HEVC · MKV · 4.2 Go"). */
internal fun versionLabel(media: MediaInfo): String {
    val size = media.part.sumOf { it.size }
    // "1080" becomes "1080p", and anything else is uppercased ("4k" becomes "4K"). A blank value
    // is dropped by the filter below.
    val res = media.videoResolution.let { if (it.all { c -> c.isDigit() } && it.isNotBlank()) "${it}p" else it.uppercase() }
    val codec = media.videoCodec.uppercase()
    val container = media.container.uppercase()
    val sizeText = if (size > 0) bytesText(size) else ""
    // Falls back to "Version" when every field is blank.
    return listOf(res, codec, container, sizeText).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Version" }
}

/**
 * URL de téléchargement d'un fichier du serveur, avec download=1 ; une clé de part
 * peut déjà être une URL complète.
 */
private fun partUrl(server: ServerEndpoint, key: String): String {
    // The "http" prefix also matches "https" keys, which are used as they are.
    val base = if (key.startsWith("http")) key else server.uri.trimEnd('/') + key
    // Uses "&" when the URL already has a query. For example, "/library/parts/1/file.mkv" becomes
    // "…/file.mkv?download=1".
    return base + (if ('?' in base) "&" else "?") + "download=1"
}

/**
 * Le ou les fichiers à télécharger pour une version de média : la vidéo dans [first], ses
 * sous-titres externes à côté (« Film.2010.fr.srt »), et les parts suivantes s'il y en a
 * plusieurs. [title] sert de nom de repli pour ces parts suivantes.
 */
internal fun filesFor(server: ServerEndpoint, media: MediaInfo, first: File, title: String): List<DownloadFile> {
    val out = ArrayList<DownloadFile>()
    // Parts with a blank key are skipped. The index counts only the kept parts, and the first kept
    // part is written to first.
    val parts = media.part.filter { it.key.isNotBlank() }
    parts.forEachIndexed { index, part ->
        val target = if (index == 0) first else File(first.parentFile, originalName(part, "$title - partie ${index + 1}"))
        out.add(DownloadFile(partUrl(server, part.key), target, part.size))
        // Sous-titres externes de cette part, à côté du média (« nom.langue[.forced].ext »).
        val base = target.name.substringBeforeLast('.')
        // Names are only de-duplicated within one part, since the set is rebuilt for each part.
        val used = HashSet<String>()
        part.stream.filter { it.streamType == 3 && it.key.isNotBlank() }.forEach { sub ->
            val lang = sub.languageTag.ifBlank { sub.languageCode }.lowercase().take(5)
            val ext = when (sub.codec.lowercase()) {
                "subrip", "srt", "" -> "srt"
                "webvtt" -> "vtt"
                "ass", "ssa", "sub", "idx", "pgs", "smi", "vtt" -> sub.codec.lowercase()
                else -> sub.codec.lowercase()
            }
            var name = listOf(base, lang, if (sub.forced) "forced" else "").filter { it.isNotBlank() }.joinToString(".")
            var n = 2
            // The first duplicate gets ".2", the next ".3" (for example "Film.fr", "Film.fr.2",
            // "Film.fr.3"). Suffixed names leave out "forced".
            while (!used.add(name)) name = "$base.$lang.${n++}"  // deux pistes de même langue
            // Subtitle URLs get no download=1 and no size.
            val url = if (sub.key.startsWith("http")) sub.key else server.uri.trimEnd('/') + sub.key
            out.add(DownloadFile(url, File(target.parentFile, "$name.$ext")))
        }
    }
    return out
}

/**
 * Shared by both pickers. askSaveFile stores the file's parent, while askFolder stores the chosen
 * folder itself.
 */
private var lastFolder: File? = null

/**
 * Ouvre le sélecteur de fichier « Enregistrer sous » du système (AWT) et renvoie la cible choisie,
 * ou null si l'utilisateur annule. Propose le nom suggéré [suggested] dans le dernier dossier utilisé.
 */
internal fun askSaveFile(suggested: String): File? {
    val dialog = FileDialog(null as Frame?, "Enregistrer la vidéo", FileDialog.SAVE)
    dialog.file = suggested
    lastFolder?.let { dialog.directory = it.path }
    dialog.isVisible = true
    // A null file means the dialog was cancelled.
    val name = dialog.file ?: return null
    val dir = dialog.directory ?: return null
    // Si l'utilisateur n'a pas tapé d'extension, on garde celle du nom suggéré.
    val ext = suggested.substringAfterLast('.', "")
    // An extension is added only when the typed name has no dot at all, so "my.video" keeps no
    // extension.
    val finalName = if (ext.isNotBlank() && '.' !in name) "$name.$ext" else name
    return File(dir, finalName).also { lastFolder = it.parentFile }
}

/** Sélecteur de dossier du système : renvoie le dossier choisi pour un téléchargement groupé. */
internal fun askFolder(title: String): File? {
    // Sets the Swing look and feel for the whole process on every call. A failure is ignored and
    // the default look stays.
    runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
    val chooser = JFileChooser(lastFolder).apply {
        dialogTitle = title
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        isAcceptAllFileFilterUsed = false
        approveButtonText = "Choisir ce dossier"
    }
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
        return chooser.selectedFile.also { lastFolder = it }
    }
    return null
}

/** Ouvre l'explorateur système sur le fichier téléchargé (à défaut, son dossier). */
internal fun showInExplorer(job: DownloadJob) {
    runCatching {
        val target = job.files.firstOrNull()?.target
        if (target != null && target.exists()) {
            // "/select," makes Explorer open the folder with the file highlighted. If explorer.exe
            // can't be started, the error is only logged.
            ProcessBuilder("explorer.exe", "/select,", target.absolutePath).start()
        } else Desktop.getDesktop().open(job.folder)
    }.onFailure { Log.e("Ouvrir le dossier", it) }
}

/** Panneau empilant les téléchargements en cours et leur progression. */
@Composable
fun DownloadsPanel(modifier: Modifier = Modifier) {
    // The jobs are copied into a new list before they are drawn, so a dismiss does not change the
    // list being iterated.
    val jobs = Downloads.jobs.toList()
    if (jobs.isEmpty()) return
    Column(
        modifier.width(400.dp).background(Panel, RoundedCornerShape(10.dp)).border(1.dp, Color(0xFF3A4450), RoundedCornerShape(10.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        Txt("Téléchargements", size = 15.sp, weight = FontWeight.Bold)
        jobs.forEach { JobRow(it) }
    }
}

@Composable
private fun JobRow(job: DownloadJob) {
    // Une annulation retire aussitôt la tâche de la liste : pas de ligne « Annulé » à fermer à la main.
    if (job.state == DownloadState.CANCELLED) {
        // LaunchedEffect keyed on the job dismisses it once, after composition rather than during
        // it.
        LaunchedEffect(job) { Downloads.dismiss(job) }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Txt(job.title, size = 14.sp, weight = FontWeight.SemiBold, lines = 1)
        when (job.state) {
            DownloadState.WAITING -> {
                Txt("En attente…", color = Muted, size = 13.sp)
                Btn("Annuler", onClick = { job.cancel() })
            }
            DownloadState.RUNNING -> {
                // When the total is unknown the bar stays empty and the label shows the bytes
                // received instead of a percentage.
                val fraction = if (job.total > 0) (job.done.toFloat() / job.total).coerceIn(0f, 1f) else 0f
                Box(Modifier.fillMaxWidth().height(6.dp).background(Color(0xFF2A333C), RoundedCornerShape(3.dp))) {
                    Box(Modifier.fillMaxWidth(fraction).height(6.dp).background(Accent, RoundedCornerShape(3.dp)))
                }
                // This is seconds left if speed is in bytes per second. For example, (1000 MB −
                // 400 MB) at 10 MB/s gives 60, shown as "1 min". The value -1 hides the part.
                val remaining = if (job.speed > 0 && job.total > job.done) (job.total - job.done) / job.speed else -1L
                val parts = listOf(
                    if (job.total > 0) "${(fraction * 100).toInt()} %" else bytesText(job.done),
                    // Lot d'un téléchargement groupé : lequel de combien est en cours.
                    if (job.files.size > 1) "fichier ${job.fileIndex + 1} / ${job.files.size}" else null,
                    if (job.speed > 0) "${bytesText(job.speed)}/s" else null,
                    if (remaining >= 0) "reste ${duration(remaining)}" else null,
                )
                Txt(parts.filterNotNull().joinToString(" · "), color = Muted, size = 12.sp, lines = 1)
                Btn("Annuler", onClick = { job.cancel() })
            }
            DownloadState.DONE -> {
                Txt("Téléchargé.", color = Accent, size = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Btn("Ouvrir le dossier", primary = true, onClick = { showInExplorer(job) })
                    Btn("Fermer", onClick = { Downloads.dismiss(job) })
                }
            }
            DownloadState.FAILED -> {
                Txt(job.message, color = Danger, size = 13.sp)
                Btn("Fermer", onClick = { Downloads.dismiss(job) })
            }
            // This is never reached because cancelled jobs return above. It only makes the when
            // exhaustive.
            DownloadState.CANCELLED -> Unit
        }
    }
}

private fun duration(seconds: Long): String = when {
    // Minutes are truncated: 3725 gives "1 h 02" and 119 gives "1 min".
    seconds >= 3600 -> "%d h %02d".format(seconds / 3600, (seconds % 3600) / 60)
    seconds >= 60 -> "${seconds / 60} min"
    else -> "$seconds s"
}

/** Avertissement de sortie : un téléchargement est actif et quitter le couperait. */
@Composable
fun QuitDuringDownloadDialog(onQuit: () -> Unit, onStay: () -> Unit) {
    Modal(onClose = onStay) {
        Column(
            Modifier.width(540.dp).background(Panel, RoundedCornerShape(12.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start,
        ) {
            Txt("Téléchargement en cours", size = 19.sp, weight = FontWeight.Bold)
            Txt(
                "Si vous fermez Soldefen, le téléchargement en cours sera interrompu et le fichier incomplet supprimé.",
                color = Paper, size = 14.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Btn("Continuer le téléchargement", primary = true, onClick = onStay)
                Btn("Fermer quand même", onClick = onQuit)
            }
        }
    }
}
