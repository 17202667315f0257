package tv.soldefen.desktop.player

import tv.soldefen.mpv.Mpv

/**
 * Lance [request] dans [mpv]. Reprise, pistes et volume sont posés comme propriétés avant un
 * simple `loadfile URL replace` (la seule forme que comprennent toutes les versions de mpv) ;
 * ils resteraient sinon d'un fichier à l'autre, d'où leur remise à zéro à chaque fois.
 */
fun startFile(mpv: Mpv, request: PlayRequest) {
    mpv.set("http-header-fields", "X-Plex-Token: ${request.token}")
    mpv.set("volume", volumeFor(request).toString())
    // Double.toString writes "12.5" whatever the locale; mpv refuses "12,5".
    mpv.set("start", if (request.startMs > 0) (request.startMs / 1000.0).toString() else "none")
    // Ranks are 1-based per track type, as mpv's aid/sid.
    mpv.set("aid", request.audioRank?.toString() ?: "auto")
    mpv.set("sid", if (request.subRank > 0) request.subRank.toString() else "no")
    mpv.set("force-media-title", request.title)
    mpv.set("pause", "no")
    mpv.load(request.url)
}

/** Les bonus jouent au volume des réglages, le reste à 100. */
internal fun volumeFor(request: PlayRequest): Int =
    if (request.kind == ClipKind.PREROLL) Prerolls.volume else 100
