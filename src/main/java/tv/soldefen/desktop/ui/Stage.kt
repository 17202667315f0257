package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

/** Top-level screen state of the desktop app. */
internal sealed class Stage {
    /** Show the login screen, optionally with a [notice]. */
    data class Login(val notice: String = "") : Stage()

    /** Work in progress; nothing to show yet. */
    data object Loading : Stage()

    /** Plex loaded: the chosen [server], all known [servers] and the library [sections]. */
    data class Ready(
        val server: ServerEndpoint,
        val servers: List<ServerEndpoint>,
        val sections: List<LibrarySection>,
    ) : Stage()

    /** Something went wrong; [message] describes it. */
    data class Failed(val message: String) : Stage()
}
