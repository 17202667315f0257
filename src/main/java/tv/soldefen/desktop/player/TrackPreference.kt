package tv.soldefen.desktop.player

/** Préférences de pistes d'un épisode : langue audio, langue et forçage des sous-titres. */
data class TrackPreference(val audioLanguage: String, val subLanguage: String, val subForced: Boolean)
