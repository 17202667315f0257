package tv.soldefen.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import tv.soldefen.desktop.player.ThemeMusic

/** Coupe la musique de thème au départ de l'écran détail (`dispose` d'un
 *  `DisposableEffect`). */
internal class ThemeMusicStopEffect : DisposableEffectResult {
    /**
     * This runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = ThemeMusic.stop()
}
