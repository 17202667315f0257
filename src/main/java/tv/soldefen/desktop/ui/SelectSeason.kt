/*
 * Stores the season's ratingKey in the shared selection state, replacing any previous selection.
 */
package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.model.Metadata

/** Sélectionne une saison (ratingKey). */
internal fun selectSeason(season: Metadata, selected: MutableState<String?>) {
  selected.value = season.ratingKey
}
