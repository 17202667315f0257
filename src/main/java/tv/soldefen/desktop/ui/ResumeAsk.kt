package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.Metadata

/** The item the user is asked about resuming. */
private data class ResumeAsk(val item: Metadata)
