/*
 * Represents one remote video from the index; Prerolls.next skips files whose key is in the bad
 * set.
 */
package tv.soldefen.desktop.player

import java.net.URLEncoder

/** Fichier distant : nom décodé + signature d'index. */
data class RemotePreroll(val name: String, val signature: String) {
    /**
     * The key changes whenever the index text after the link changes, even if the name stays the
     * same.
     */
    val key: String get() = "$name|$signature"
    /**
     * Spaces are replaced with %20, because URLEncoder writes them as "+".
     */
    val url: String get() = Prerolls.BASE + URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
}
