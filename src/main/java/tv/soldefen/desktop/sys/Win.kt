package tv.soldefen.desktop.sys

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.Kernel32
import java.util.Base64

/**
 * Tout ce qui touche à Windows, isolé ici. Chaque fonction est sans risque
 * hors Windows.
 */
object Win {

    // ── Ne pas laisser la veille couper la lecture ─────────────────────────

    private const val ES_CONTINUOUS = 0x80000000.toInt()
    private const val ES_SYSTEM_REQUIRED = 0x00000001
    private const val ES_DISPLAY_REQUIRED = 0x00000002

    /**
     * En lecture d'une vidéo, Windows peut laisser le PC s'endormir et le
     * film s'arrête. L'API d'état d'exécution lui demande de rester éveillé.
     */
    fun keepAwake(on: Boolean) {
        if (!AppPaths.isWindows) return
        runCatching {
            val flags = if (on)
                ES_CONTINUOUS or ES_SYSTEM_REQUIRED or ES_DISPLAY_REQUIRED
            else
                ES_CONTINUOUS // relâche la demande
            Kernel32.INSTANCE.SetThreadExecutionState(flags)
        }.onFailure { Log.e("keepAwake", it) }
    }

    // ── Stocker le jeton sans le mettre en clair dans un fichier ───────────

    /**
     * Le jeton ne doit pas rester en clair dans un fichier texte : un autre
     * programme tournant sous le même compte Windows le lirait.
     *
     * DPAPI chiffre avec une clé liée à la session de l'utilisateur — seul
     * lui pourra le relire, et seulement sur cette machine.
     */
    fun protect(secret: String): String {
        if (secret.isEmpty()) return ""
        if (!AppPaths.isWindows) return "plain:$secret"
        return runCatching {
            val encrypted = Crypt32Util.cryptProtectData(secret.toByteArray(Charsets.UTF_8))
            "dpapi:" + Base64.getEncoder().encodeToString(encrypted)
        }.getOrElse {
            Log.e("DPAPI indisponible", it)
            "plain:$secret"
        }
    }

    fun unprotect(stored: String): String {
        if (stored.startsWith("dpapi:")) {
            return runCatching {
                val data = Base64.getDecoder().decode(stored.removePrefix("dpapi:"))
                String(Crypt32Util.cryptUnprotectData(data), Charsets.UTF_8)
            }.getOrElse {
                // Jeton illisible pour ce compte : on repart d'un jeton vide.
                Log.e("Jeton illisible (autre compte Windows ?)", it)
                ""
            }
        }
        return if (stored.startsWith("plain:")) stored.removePrefix("plain:") else ""
    }
}
