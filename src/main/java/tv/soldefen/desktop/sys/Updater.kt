package tv.soldefen.desktop.sys

import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.soldefen.desktop.BuildInfo

/**
 * Vérifie les mises à jour depuis deux sources :
 *  • le serveur de téléchargement (`version.txt` + le .msi) ;
 *  • GitHub — les Releases, interrogées via l'API publique.
 *
 * Le serveur fait foi dès qu'il répond ; GitHub n'est consulté qu'à défaut.
 * Chaque échec est journalisé.
 */
object Updater {
    val SERVER_DIR: String = System.getProperty("soldefen.updates", "https://updates.example/dl-win/")
    const val RELEASES_REPO = "example-user/soldefen-win-releases"

    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /** Compare des versions "1.3.2" (accepte un éventuel "v" en tête). */
    fun newer(candidate: String, local: String): Boolean {
        val a = candidate.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
        val b = local.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /**
     * @param strict l'appel vient du clic de l'utilisateur : on relance
     * l'erreur du serveur si les deux sources ont échoué ; sinon on se
     * contente de journaliser.
     */
    fun check(strict: Boolean = false): UpdateOffer? {
        // 1) Le serveur : s'il répond, sa réponse fait foi.
        val server = runCatching { serverVersion() }
            .onFailure { Log.e("Mise à jour (updates.example)", it) }
        val fromServer = server.getOrNull()
        if (fromServer != null) {
            val offer = if (newer(fromServer, BuildInfo.VERSION)) UpdateOffer(fromServer, SERVER_DIR + "Soldefen.msi", "updates.example") else null
            Log.i(
                "Mise à jour : updates.example propose $fromServer (installée ${BuildInfo.VERSION})" +
                    if (offer != null) " → proposée" else " → rien à faire",
            )
            return offer
        }

        // 2) GitHub, à défaut du serveur.
        val github = runCatching { githubLatest() }
            .onFailure { Log.e("Mise à jour (GitHub)", it) }
        github.getOrNull()?.let {
            Log.i("Mise à jour : GitHub propose ${it.version} (installée ${BuildInfo.VERSION})")
            return it
        }

        // On n'échoue que si TOUT a raté.
        if (strict && server.isFailure && github.isFailure) {
            throw server.exceptionOrNull()!!
        }
        Log.i("Mise à jour : aucune version plus récente trouvée (installée ${BuildInfo.VERSION})")
        return null
    }

    /** La version publiée sur le serveur (version.txt). */
    private fun serverVersion(): String? {
        val request = Request.Builder()
            .url(SERVER_DIR + "version.txt?t=" + System.currentTimeMillis()) // contourne les caches
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "Soldefen/${BuildInfo.VERSION}")
            .get().build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val text = resp.body?.string().orEmpty().trim().removePrefix("v")
            return if (text.matches(Regex("\\d+(\\.\\d+){1,2}"))) text else null
        }
    }

    private fun githubLatest(): UpdateOffer? {
        val request = Request.Builder()
            .url(System.getProperty("soldefen.github", "https://api.github.com") + "/repos/$RELEASES_REPO/releases/latest")
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "Soldefen/${BuildInfo.VERSION}")
            .get().build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val obj = json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject
            val version = obj["tag_name"]?.jsonPrimitive?.contentOrNull.orEmpty().removePrefix("v")
            if (!newer(version, BuildInfo.VERSION)) return null
            val msi = obj["assets"]?.jsonArray
                ?.map { it.jsonObject }
                ?.firstOrNull { it["name"]?.jsonPrimitive?.contentOrNull.orEmpty().endsWith(".msi", true) }
                ?: return null
            val url = msi["browser_download_url"]?.jsonPrimitive?.contentOrNull ?: return null
            return UpdateOffer(version, url, "GitHub")
        }
    }

    fun download(offer: UpdateOffer, progress: (Float) -> Unit): File {
        val target = File(System.getProperty("java.io.tmpdir"), "Soldefen-${offer.version}.msi")
        // Le corps binaire ne tient pas dans 10 s : délai de lecture porté à 60 s.
        val stream = http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
        stream.newCall(
            Request.Builder().url(offer.url)
                .header("User-Agent", "Soldefen/${BuildInfo.VERSION}")
                .get().build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) error("téléchargement refusé (HTTP ${resp.code})")
            val body = resp.body ?: error("réponse vide")
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) progress((done.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
        }
        // Garde-fou : signature OLE d'un .msi et taille minimale.
        val head = target.inputStream().use { it.readNBytes(4) }
        val ole = head.size == 4 &&
            head[0] == 0xD0.toByte() && head[1] == 0xCF.toByte() && head[2] == 0x11.toByte() && head[3] == 0xE0.toByte()
        if (ole && target.length() >= 5_000_000) return target
        target.delete()
        error("le fichier reçu n'est pas un installeur Soldefen")
    }

    /**
     * msiexec /i remplace l'installation existante. On passe par un .cmd au
     * lieu d'un `cmd /c "..."` pour éviter les guillemets imbriqués.
     * L'encodage est l'OEM Windows (CP850), avec repli sur ISO-8859-1.
     */
    fun install(msi: File) {
        val exe = System.getProperty("jpackage.app-path")
        val script = File(System.getProperty("java.io.tmpdir"), "soldefen-update.cmd")
        // CRLF : les fins de ligne ne doivent pas dépendre de la plateforme.
        script.writeText(
            buildString {
                append("@echo off\r\n")
                append("timeout /t 2 /nobreak >nul\r\n")
                append("msiexec /i \"${msi.absolutePath}\" /passive /norestart\r\n")
                if (!exe.isNullOrBlank()) append("start \"\" \"$exe\"\r\n")
            },
            charset = runCatching { Charset.forName("IBM850") }.getOrDefault(Charsets.ISO_8859_1),
        )
        Log.i("Mise à jour : lancement de ${script.absolutePath} (${msi.name})")
        ProcessBuilder("cmd.exe", "/c", script.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
