package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.Metadata

/** The item the user is asked about resuming. */
internal data class ResumeAsk(val item: Metadata)
