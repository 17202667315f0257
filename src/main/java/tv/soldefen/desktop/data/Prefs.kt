package tv.soldefen.desktop.data

/**
 * Accès global et simple (synchrone) aux réglages persistés.
 * Le [SettingsStore] concret est affecté au démarrage par [main].
 */
object Prefs {
    /**
     * Volatile so the store assigned at startup is seen by every thread that reads it.
     */
    @Volatile
    var store: SettingsStore? = null

    /**
     * Until a store is assigned, returns fresh default settings instead of failing.
     */
    fun get(): StoredSettings = store?.all() ?: StoredSettings()
}
