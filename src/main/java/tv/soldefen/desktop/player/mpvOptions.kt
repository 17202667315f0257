package tv.soldefen.desktop.player

import tv.soldefen.desktop.BuildInfo

/**
 * Options of the player's mpv, set before it starts. mpv takes no keys nor clicks and draws no
 * OSD: the player's overlay window does all that. keep-open stays "no", or no end of file would
 * be reported and the queue would never move on. Unknown options on an older mpv are only logged.
 */
fun mpvOptions(request: PlayRequest, smooth: Boolean): Map<String, String> = linkedMapOf(
    "hwdec" to "auto-safe",
    // Keeps the video output, and with it mpv's X11 error handler, from one file to the next.
    "force-window" to "yes",
    "keep-open" to "no",
    "idle" to "yes",
    "osc" to "no",
    "osd-level" to "0",
    "input-default-bindings" to "no",
    "input-vo-keyboard" to "no",
    "input-cursor" to "no",
    "load-scripts" to "no",
    "ytdl" to "no",
    "cache" to "yes",
    "demuxer-max-bytes" to "150MiB",
    // Without a sound device mpv plays silently instead of ending every file on an error.
    "audio-fallback-to-null" to "yes",
    "user-agent" to "Soldefen/${BuildInfo.VERSION}",
    "http-header-fields" to "X-Plex-Token: ${request.token}",
    "volume" to volumeFor(request).toString(),
) + smoothOptions(smooth)

/** Fluidité : images recalées sur la fréquence de l'écran et interpolées, sinon synchro sur le son. */
internal fun smoothOptions(on: Boolean): Map<String, String> =
    if (on) linkedMapOf("video-sync" to "display-resample", "interpolation" to "yes", "tscale" to "oversample")
    else linkedMapOf("video-sync" to "audio", "interpolation" to "no")
