package tv.soldefen.plex

import tv.soldefen.plex.model.Metadata

/** Clip en français : une piste audio française, sinon un marqueur VF/VOSTFR/Français dans le titre. */
fun Metadata.isFrenchClip(): Boolean = TODO()
