package tv.soldefen.desktop.ui

import java.util.concurrent.ConcurrentHashMap

/** Cache partagé des rangées Accueil : une entrée est fraîche si sa préférence n'a pas changé
 *  et qu'elle a moins de 15 s. */
internal object HomeCache {
    private class Entry(val at: Long, val refresh: Int, val shelves: List<Shelf>)

    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * This returns shelves even when stale. Call fresh to check age.
     */
    fun shelves(key: String): List<Shelf>? = entries[key]?.shelves

    fun fresh(key: String, refresh: Int): Boolean {
        val e = entries[key] ?: return false
        return e.refresh == refresh && System.currentTimeMillis() - e.at < 15_000
    }

    fun put(key: String, refresh: Int, shelves: List<Shelf>) {
        // This replaces any entry for the key and restarts its 15 s window.
        entries[key] = Entry(System.currentTimeMillis(), refresh, shelves)
    }
}
