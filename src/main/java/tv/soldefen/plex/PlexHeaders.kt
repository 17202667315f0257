/*
 * Holds the X-Plex-* values that plexRequest adds to every request; configure writes them, and the
 * volatile fields let request threads see those writes.
 */
package tv.soldefen.plex

/** En-têtes X-Plex-* communs, fixés une fois au démarrage par main. */
object PlexHeaders {
    const val PRODUCT = "Soldefen"
    @Volatile var version: String = ""
        private set
    @Volatile var platform: String = ""
        private set
    @Volatile var platformVersion: String = ""
        private set
    @Volatile var device: String = ""
        private set
    @Volatile var deviceName: String = ""
        private set

    /**
     * Fields are written one by one, so call this before the first request to avoid headers that
     * mix old and new values.
     */
    fun configure(version: String, platform: String, platformVersion: String, device: String, deviceName: String) {
        this.version = version
        this.platform = platform
        this.platformVersion = platformVersion
        this.device = device
        this.deviceName = deviceName
    }
}
