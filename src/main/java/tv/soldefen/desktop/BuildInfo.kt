package tv.soldefen.desktop

/** Informations de build. */
object BuildInfo {
    /**
     * Sent as the app version in the Plex headers and logged at startup.
     */
    const val VERSION = "1.3.2"
}
