package tv.soldefen.desktop.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import tv.soldefen.desktop.player.AudioOption
import tv.soldefen.desktop.player.Choices
import tv.soldefen.desktop.player.SubOption
import tv.soldefen.desktop.player.Tracks
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.Metadata

/** Boutons d'options du lecteur (version, résolution, audio, sous-titres). */
@Composable
private fun FlowRowScope.DetailOptionButtons(
    m: Metadata,
    media: MediaInfo?,
    picker: MutableState<String>,
    audios: List<AudioOption>,
    subs: List<SubOption>,
    choices: MutableState<Choices>,
) {
    val versions = Tracks.versions(m)
    // Shown only when there are at least two versions and a current media to label.
    if (versions.size > 1 && media != null) {
        Btn("Version : " + Tracks.versionLabel(media)) { picker.value = "version" }
    }
    Btn("Résolution : " + Tracks.heightLabel(choices.value.height)) { picker.value = "resolution" }
    if (audios.isNotEmpty()) {
        val audio = audios.firstOrNull { it.id == choices.value.audioId }
        // "auto" appears when audioId matches none of the options.
        Btn("Audio : " + (audio?.label ?: "auto")) { picker.value = "audio" }
    }
    val sub = subs.firstOrNull { it.id == choices.value.subId }
    // Always shown; "Sans" appears whenever subId matches no option, including 0.
    Btn("Sous-titres : " + (sub?.label ?: "Sans")) { picker.value = "sub" }
}

/** Applique la version choisie et ferme le panneau. */
private fun onVersionPick(
    versions: List<Pair<Int, tv.soldefen.plex.model.MediaInfo>>,
    picker: MutableState<String>,
    m: Metadata,
    choices: MutableState<Choices>,
    i: Int,
) {
    // The panel closes before the index is checked, so an out-of-range row only closes it and
    // leaves the choices unchanged.
    picker.value = ""
    versions.getOrNull(i)?.let { choices.value = tv.soldefen.desktop.player.Tracks.forVersion(m, choices.value, it.first) }
}

/** Applique une hauteur choisie et ferme le panneau. */
private fun onHeightPick(
    heights: List<Int>,
    picker: MutableState<String>,
    choices: MutableState<Choices>,
    i: Int,
) {
    picker.value = ""
    heights.getOrNull(i)?.let { choices.value = choices.value.copy(height = it) }
}

/** Applique une piste audio choisie et ferme le panneau. */
private fun onAudioPick(
    audios: List<AudioOption>,
    picker: MutableState<String>,
    choices: MutableState<Choices>,
    i: Int,
) {
    picker.value = ""
    audios.getOrNull(i)?.let { choices.value = choices.value.copy(audioId = it.id) }
}

/** Applique une piste de sous-titres choisie (ou « Sans ») et ferme le panneau. */
private fun onSubPick(
    subs: List<SubOption>,
    picker: MutableState<String>,
    choices: MutableState<Choices>,
    i: Int,
) {
    picker.value = ""
    // Row 0 of the subtitle list is "Sans", so subs are shifted by one: i = 2 picks subs[1]. Both
    // "Sans" and an out-of-range row store subId 0.
    val sid = if (i == 0) 0 else subs.getOrNull(i - 1)?.id ?: 0
    choices.value = choices.value.copy(subId = sid)
}

/** Nettoyage au démontage de [ShowDetail]. */
private fun DisposableEffectScope.showDetailEffect(): DisposableEffectResult = onDispose { }
