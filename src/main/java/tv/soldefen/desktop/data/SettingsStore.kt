package tv.soldefen.desktop.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.json.Json
import tv.soldefen.desktop.sys.AppPaths
import tv.soldefen.desktop.sys.Log
import tv.soldefen.desktop.sys.Win
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Réglages persistés, sérialisés dans `<config>\settings.json` : clé d'appareil,
 * session Plex et préférences utilisateur. Le jeton et le dernier serveur sont
 * protégés par Win.protect ; le reste en clair.
 */
class SettingsStore(private val file: File = File(AppPaths.config, "settings.json")) {

    private val json =
        Json {
            // Fields not in StoredSettings are dropped instead of failing the load and resetting
            // everything to defaults.
            ignoreUnknownKeys = true
            prettyPrint = true
            encodeDefaults = true
        }

    /**
     * Reads are unsynchronized; the volatile field lets them see the latest value set by update.
     */
    @Volatile
    private var data: StoredSettings = load()

    private fun load(): StoredSettings =
        runCatching {
            // A missing file yields defaults without logging; any read or decode error is logged
            // first.
            if (file.isFile) json.decodeFromString(StoredSettings.serializer(), file.readText())
            else StoredSettings()
        }.getOrElse {
            Log.e("settings.json illisible, réglages par défaut", it)
            StoredSettings()
        }

    @Synchronized
    private fun update(change: (StoredSettings) -> StoredSettings) {
        // Memory is updated before the write, so if the write fails the in-memory value stays new
        // while the file keeps the old one; the failure is only logged.
        data = change(data)
        runCatching {
            // Writing to a temporary file first means a write interrupted partway leaves the
            // previous settings.json whole rather than truncated.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(StoredSettings.serializer(), data))
            if (!tmp.renameTo(file)) {
                // Si le renommage échoue, la cible est remplacée d'un coup ; un échec la laisse intacte et remonte.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }.onFailure { Log.e("Écriture de settings.json", it) }
    }

    // ---------- Appareil et session Plex ----------

    /** Clé stable de l'appareil, créée à la première lecture. */
    fun clientId(): String {
        if (data.clientId.isBlank()) update { it.copy(clientId = "soldefen-win-${UUID.randomUUID()}") }
        return data.clientId
    }

    fun token(): String = Win.unprotect(data.token)

    fun saveToken(token: String) =
        update { it.copy(token = Win.protect(token)) }

    fun serverId(): String = data.serverId

    fun saveServer(id: String) =
        update { it.copy(serverId = id) }

    fun accountId(): Long = data.accountId
    fun accountName(): String = data.accountName

    fun saveAccount(
        id: Long,
        name: String,
    ) = update { it.copy(accountId = id, accountName = name) }

    /** État complet. */
    fun all(): StoredSettings = data

    /** Mutation arbitraire des réglages. */
    fun edit(change: (StoredSettings) -> StoredSettings) = update(change)

    // ---------- Bibliothèques masquées ----------

    fun hiddenLibraries(serverId: String): Set<String> = data.hiddenLibraries[serverId].orEmpty().toSet()

    fun saveHiddenLibraries(
        serverId: String,
        keys: Set<String>,
    ) = update { it.copy(hiddenLibraries = it.hiddenLibraries + (serverId to keys.sorted())) }

    /** Ordre personnalisé des bibliothèques (clés) pour un serveur. */
    fun libraryOrder(serverId: String): List<String> = data.libraryOrder[serverId].orEmpty()

    /** Enregistre l'ordre (vide = entrée du serveur retirée). */
    fun saveLibraryOrder(
        serverId: String,
        keys: List<String>,
    ) = update {
        it.copy(
            libraryOrder =
                if (keys.isEmpty()) {
                    it.libraryOrder - serverId
                } else {
                    it.libraryOrder + (serverId to keys)
                },
        )
    }

    // ---------- Dernière preroll ----------

    fun prerollLast(): String = data.prerollLast

    fun setPrerollLast(name: String) = update { it.copy(prerollLast = name) }

    // ---------- Prerolls en échec ----------

    fun prerollBad(): Set<String> = data.prerollBad.toSet()

    fun addPrerollBad(key: String) =
        update {
            // Borne à 200 entrées, la plus ancienne est retirée en premier.
            it.copy(prerollBad = (it.prerollBad + key).distinct().takeLast(200))
        }

    // ---------- Fluidité ----------

    fun smooth(): Boolean = data.smooth

    fun saveSmooth(on: Boolean) = update { it.copy(smooth = on) }

    /** Efface la session en conservant l'identifiant d'appareil. */
    fun clearSession() =
        update {
            it.copy(
                token = "",
                serverId = "",
                accountId = 0L,
                accountName = "",
                lastServer = "",
            )
        }

    // ---------- Dernier serveur choisi ----------

    fun lastServer(): ServerEndpoint? =
        runCatching {
            // Any unprotect or decode failure yields null, the same as no saved server.
            val raw = Win.unprotect(data.lastServer)
            if (raw.isBlank()) null else json.decodeFromString(ServerEndpoint.serializer(), raw)
        }.getOrNull()

    fun saveLastServer(server: ServerEndpoint) =
        update { it.copy(lastServer = Win.protect(json.encodeToString(ServerEndpoint.serializer(), server))) }
}
