/*
 * Asks mpv, without waiting, to load the given subtitle file and select it.
 */
package tv.soldefen.desktop.player

import tv.soldefen.mpv.Mpv

fun addExternalSubtitle(mpv: Mpv, external: String) {
    mpv.commandAsync("sub-add", external, "select", "Sous-titres")
}
