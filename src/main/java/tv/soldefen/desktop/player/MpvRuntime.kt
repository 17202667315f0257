package tv.soldefen.desktop.player

import tv.soldefen.desktop.sys.AppPaths
import tv.soldefen.mpv.MpvLib

/**
 * Process-wide holder for the libmpv binding. It is loaded on first use and the same
 * instance is returned afterwards.
 */
object MpvRuntime {
    @Volatile private var lib: MpvLib? = null

    /**
     * Locked so racing first calls load once; a throwing load leaves lib null.
     */
    @Synchronized
    fun lib(): MpvLib =
        lib ?: MpvLib.load(AppPaths.mpvDirs()).also { lib = it }
}
