/*
 * Runs download jobs one at a time on a daemon thread. Each file is streamed over HTTP into a
 * ".part" file, which is renamed onto its target only after the whole body has been written. The
 * worker thread updates the job's state, done, total, speed and message fields as it goes, and the
 * shared Compose state list exposes those jobs. Cancellation is a flag, checked between files and
 * between buffer reads. The flag surfaces as InterruptedException, which run maps to CANCELLED,
 * while other errors become FAILED with a readable message.
 */
package tv.soldefen.desktop.sys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import tv.soldefen.desktop.BuildInfo

/**
 * Téléchargements locaux : une file unique, des copies en flux (jamais tout en
 * mémoire). L'écriture passe par un fichier « .part » renommé une fois complet :
 * un fichier tronqué n'a jamais l'air fini, et l'annulation ne laisse rien
 * derrière elle.
 */
object Downloads {

    /**
     * Jobs stay here after they finish or fail; start adds them, and only dismiss removes them.
     */
    val jobs = mutableStateListOf<DownloadJob>()

    var closeAsked by mutableStateOf(false)

    /** Un seul travail à la fois, sur un fil démon. */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "telechargements").also { it.isDaemon = true }
    }

    /**
     * The read timeout applies between reads, so a transfer that stalls for 120 seconds fails the
     * current file.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun running(): Boolean = jobs.any { it.active }

    fun cancelAll() = jobs.forEach(DownloadJob::cancel)

    /** Retire de la liste un travail qui n'est plus actif. */
    fun dismiss(job: DownloadJob) {
        // An active job is kept so that the worker's later updates remain visible.
        if (!job.active) jobs -= job
    }

    fun start(job: DownloadJob) {
        jobs += job
        // Because the executor has a single thread, jobs run strictly in submission order.
        worker.execute { run(job) }
    }

    private fun run(job: DownloadJob) {
        // A job cancelled while still queued is marked CANCELLED without sending any request.
        if (job.cancelled) {
            job.state = DownloadState.CANCELLED; return
        }
        job.state = DownloadState.RUNNING
        Log.i("Téléchargement : début de « ${job.title} » (${job.files.size} fichier(s)) vers ${job.folder}")
        try {
            job.files.forEachIndexed { index, file ->
                if (job.cancelled) throw InterruptedException()
                // The index is set before copying, so it points at the file currently in transfer.
                job.fileIndex = index
                copy(job, file)
            }
            job.state = DownloadState.DONE
            Log.i("Téléchargement terminé : « ${job.title} »")
        } catch (_: InterruptedException) {
            job.state = DownloadState.CANCELLED
            Log.i("Téléchargement annulé : « ${job.title} »")
        } catch (refused: DownloadRefused) {
            job.state = DownloadState.FAILED
            job.message = "Le serveur refuse le téléchargement : son propriétaire doit " +
                "autoriser les téléchargements pour votre compte."
            Log.e("Téléchargement refusé : « ${job.title} »", refused)
        } catch (error: Exception) {
            job.state = DownloadState.FAILED
            // A disk-full IOException is recognised only by "space" appearing in its message,
            // ignoring case.
            job.message = if (error is IOException && (error.message ?: "").contains("space", true)) {
                "Espace disque insuffisant."
            } else {
                "Le téléchargement a échoué (${error.message ?: error.javaClass.simpleName})."
            }
            Log.e("Téléchargement : « ${job.title} »", error)
        }
    }

    private fun copy(job: DownloadJob, file: DownloadFile) {
        file.target.parentFile?.mkdirs()
        val partial = File(file.target.path + ".part")
        val request = Request.Builder()
            .url(file.url)
            .header("X-Plex-Token", job.token)
            .header("User-Agent", "Soldefen/${BuildInfo.VERSION}")
            .get()
            .build()
        try {
            http.newCall(request).execute().use { response ->
                if (response.code == 401 || response.code == 403) throw DownloadRefused(response.code)
                if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                val body = response.body ?: throw IllegalStateException("réponse vide")
                val length = body.contentLength()
                // A file with no known size adds the server's Content-Length to total; when both
                // are unknown (contentLength returns -1), total is unchanged.
                if (file.size <= 0 && length > 0) job.total += length
                var lastSample = System.nanoTime()
                var sampleBytes = 0L
                body.byteStream().use { input ->
                    partial.outputStream().buffered(1 shl 20).use { output ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            if (job.cancelled) throw InterruptedException()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            // done accumulates across every file of the job, not per file.
                            job.done += read
                            sampleBytes += read
                            val elapsed = System.nanoTime() - lastSample
                            // A sample covers at least one second, for example 5,000,000 bytes
                            // over 1.25 s gives 4,000,000 bytes per second.
                            if (elapsed >= 1_000_000_000L) {
                                // Moyenne glissante : une vraie vitesse, pas un
                                // compteur qui saute à chaque bloc reçu.
                                val sample = sampleBytes * 1_000_000_000L / elapsed
                                // The old speed weighs two thirds: a speed of 3 MB/s and a sample
                                // of 6 MB/s give (6+6)/3 = 4 MB/s.
                                job.speed = if (job.speed == 0L) sample else (job.speed * 2 + sample) / 3
                                lastSample = System.nanoTime()
                                sampleBytes = 0L
                            }
                        }
                    }
                }
            }
            // File.renameTo can refuse to replace an existing file on some platforms, so any old
            // target is removed first.
            if (file.target.exists()) file.target.delete()
            if (!partial.renameTo(file.target)) {
                throw IllegalStateException("impossible de renommer ${partial.name}")
            }
        } catch (e: Throwable) {
            // Every failure, cancellation included, deletes the partial file and then rethrows so
            // that run can classify it.
            partial.delete()
            throw e
        }
    }
}

/** Nom de fichier sans caractères interdits, espaces resserrés, 150 caractères au plus. */
fun safeFileName(name: String): String =
    name.replace(Regex("[\\\\/:*?\"<>|]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .trimEnd('.')
        .ifBlank { "Soldefen" }
        .take(150)

/**
 * Gigabytes keep one decimal, while megabytes and kilobytes are truncated: 5,000,000 gives "4 Mo",
 * and 500 gives "1 ko" because of the floor of 1.
 */
fun bytesText(bytes: Long): String = when {
    bytes >= 1_073_741_824L -> "%.1f Go".format(bytes / 1.073741824E9)
    bytes >= 1_048_576L -> "%d Mo".format(bytes / 1_048_576L)
    else -> "%d ko".format((bytes / 1024).coerceAtLeast(1L))
}
