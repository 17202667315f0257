package tv.soldefen.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

import tv.soldefen.desktop.player.ThemeMusic
import tv.soldefen.plex.model.Metadata

/** Arrête la musique de thème à la fin de l'effet si l'item en a une. */
internal class ThemeMusicDisposer(private val metadata: Metadata) : DisposableEffectResult {
    override fun dispose() {
        // Stops only when theme is non-blank; blank-theme items leave ThemeMusic untouched.
        if (metadata.theme.isNotBlank()) ThemeMusic.stop()
    }
}
