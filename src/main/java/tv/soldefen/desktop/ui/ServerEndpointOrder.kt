package tv.soldefen.desktop.ui

import tv.soldefen.plex.model.ServerEndpoint

// Orders the server whose client identifier equals `wanted` before all others.
internal class ServerEndpointOrder(private val wanted: String) : Comparator<ServerEndpoint> {
    /**
     * All other pairs compare equal, so a stable sort keeps their existing order.
     */
    override fun compare(a: ServerEndpoint, b: ServerEndpoint) =
        compareValues(if (a.clientIdentifier == wanted) 0 else 1, if (b.clientIdentifier == wanted) 0 else 1)
}
