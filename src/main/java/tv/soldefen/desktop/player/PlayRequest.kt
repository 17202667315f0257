/*
 * Turns a library item or clip into a ready-to-play request. prepare re-fetches the item's
 * metadata and resolves the version, audio track and subtitle track. It then chooses direct play
 * or server conversion and builds the stream URL, resume position, display title and info line. It
 * also sends the track choice back to the server, and a failure there never stops playback. clip
 * builds a fixed request for prerolls and trailers, and nextEpisode finds the following episode in
 * the series list.
 */
package tv.soldefen.desktop.player

import java.io.IOException
import java.util.UUID
import tv.soldefen.desktop.sys.Log
import tv.soldefen.player.StreamUrlFactory
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.ServerEndpoint
import tv.soldefen.plex.model.StreamInfo

/**
 * Une demande de lecture préparée.
 */
data class PlayRequest(
    val meta: Metadata,
    val choices: Choices,
    val title: String,
    val url: String,
    val token: String,
    val startMs: Long,
    val durationMs: Long,
    val info: String,
    val transcoding: Boolean,
    /** Rang audio en lecture directe ; null en conversion. */
    val audioRank: Int?,
    /** Rang des sous-titres internes en lecture directe ; 0 = aucun. */
    val subRank: Int,
    /** URL d'un sous-titres externe, sinon null. */
    val externalSub: String?,
    val sessionId: String,
    /** Type réel du média joué (film/épisode ou preroll/bande-annonce). */
    val kind: ClipKind = ClipKind.FEATURE,
    /** Clé de lecture du bonus préroll (vide si lecture normale). */
    val prerollKey: String = "",
    val prerollName: String = "",
) {
    val ratingKey: String get() = meta.ratingKey
    /**
     * True only for feature playback with episode metadata, so a clip that carries episode
     * metadata is not treated as an episode.
     */
    val episode: Boolean get() = kind == ClipKind.FEATURE && meta.type == "episode"
    val isClip: Boolean get() = kind != ClipKind.FEATURE

    companion object {
        private const val RESUME_BACK_MS = 5_000L

        /** Reprise 5 s avant l'arrêt si un point de lecture existe. */
        fun prepare(
            client: PlexClient,
            server: ServerEndpoint,
            clientId: String,
            item: Metadata,
            fromStart: Boolean,
            choices: Choices? = null,
            preference: TrackPreference? = null,
        ): PlayRequest {
            // Re-fetch pour être sûr d'avoir Media/Part/Stream à jour.
            val meta = client.metadata(server, item.ratingKey, true) ?: item
            // Explicit choices win; otherwise Tracks.defaults derives them from the metadata and
            // the optional preference.
            val chosen = choices ?: Tracks.defaults(meta, preference)
            var media = meta.media.getOrNull(chosen.mediaIndex)
            // An out-of-range index, or a version with no part key, falls back to the first entry
            // of Tracks.versions; if there is none, an IOException aborts preparation.
            if (media == null || media.part.none { it.key.isNotBlank() }) {
                media = Tracks.versions(meta).firstOrNull()?.second
                    ?: throw IOException("Aucun fichier vidéo pour « ${meta.title} ».")
            }
            val part = media.part.firstOrNull { it.key.isNotBlank() }
                ?: throw IOException("Fichier introuvable pour « ${meta.title} ».")
            // indexOf returns -1 if the fallback media is not found in meta.media, and that value
            // is clamped to 0.
            val mediaIndex = meta.media.indexOf(media).coerceAtLeast(0)
            // An id that matches no track yields null, so that track is neither requested nor
            // shown in the info line.
            val audio = Tracks.audios(media).find { it.id == chosen.audioId }
            val sub = Tracks.subtitles(media).find { it.id == chosen.subId }
            val nativeH = Tracks.nativeHeight(media)
            // Conversion happens only when a height cap is set and the native height is unknown
            // (0) or larger. For example, 720 on a 1080 file converts, 1080 on 1080 plays
            // directly, and 0 always plays directly.
            val transcoding = chosen.height > 0 && (nativeH == 0 || chosen.height < nativeH)
            val sessionId = UUID.randomUUID().toString()

            // Resumes 5 s early, never below zero: an offset of 60000 gives 55000, and 3000 gives
            // 0.
            val startMs = if (!fromStart && meta.viewOffset > 0L) {
                (meta.viewOffset - RESUME_BACK_MS).coerceAtLeast(0L)
            } else 0L

            // Any codec other than hevc or h265 is requested as h264.
            val codec = if (media.videoCodec.lowercase() in setOf("hevc", "h265")) "hevc" else "h264"
            val url = if (transcoding) {
                // An internal subtitle is burned in during conversion. An external one is sent as
                // 0 and is loaded separately through externalSub.
                StreamUrlFactory.transcode(
                    baseUrl = server.uri,
                    ratingKey = meta.ratingKey,
                    token = server.accessToken,
                    clientIdentifier = clientId,
                    sessionId = sessionId,
                    audioStreamId = audio?.id,
                    subtitleStreamId = if (sub != null && !sub.external) sub.id else 0,
                    mediaIndex = mediaIndex,
                    maxHeight = chosen.height.toString(),
                    maxBitrate = Tracks.bitrateFor(chosen.height),
                    videoCodec = codec,
                    burnSubtitles = sub != null && !sub.external,
                    supportsHevc = codec == "hevc",
                    audioChannels = 6,
                    platform = "Android",
                )
            } else {
                if (part.key.startsWith("http")) part.key else server.uri.trimEnd('/') + part.key
            }

            // Mémorise les choix de pistes côté serveur (best effort).
            saveTracks(client, server, part.id, part.stream, audio?.id, sub?.id ?: 0)

            // An episode reads like "Show · S1 E2 · Pilot", with blank pieces dropped. Other items
            // get " (year)" only when the year is positive.
            val title = if (meta.type == "episode") {
                listOf(meta.grandparentTitle, "S${meta.parentIndex} E${meta.index}", meta.title)
                    .filter { it.isNotBlank() }.joinToString(" · ")
            } else if (meta.year > 0) "${meta.title} (${meta.year})" else meta.title

            val versionLabel = Tracks.versionLabel(media)
            // Null entries and a blank version label are dropped before joining with " · ".
            val info = listOfNotNull(
                if (transcoding) "Conversion par le serveur en ${Tracks.heightLabel(chosen.height)}"
                else "Lecture directe",
                versionLabel.takeIf { it.isNotBlank() },
                audio?.label,
                sub?.let { "ST ${it.label}${if (transcoding && !it.external) " (incrustés)" else ""}" },
            ).joinToString(" · ")

            // Stores the index actually played, which differs from the requested one after a
            // fallback.
            val choices = chosen.copy(mediaIndex = mediaIndex)
            // Ranks are only passed for direct play, where the player picks tracks inside the
            // file; in conversion the server has already applied the choice.
            val audioRank = if (transcoding) null else audio?.rank
            val subRank = if (!transcoding && sub != null && !sub.external) sub.rank else 0
            val externalSub = if (sub != null && sub.external) {
                server.uri.trimEnd('/') + sub.key
            } else null

            return PlayRequest(
                meta = meta,
                choices = choices,
                title = title,
                url = url,
                token = server.accessToken,
                startMs = startMs,
                durationMs = meta.duration.coerceAtLeast(0L),
                info = info,
                transcoding = transcoding,
                audioRank = audioRank,
                subRank = subRank,
                externalSub = externalSub,
                sessionId = sessionId,
            )
        }

        /**
         * Compares the wanted ids with the streams currently marked selected (type 2 audio, type 3
         * subtitles, 0 meaning no subtitle) and calls the server only for a change. Part ids ≤ 0
         * are skipped, and any exception is logged, not rethrown.
         */
        private fun saveTracks(
            client: PlexClient,
            server: ServerEndpoint,
            partId: Long,
            streams: List<StreamInfo>,
            audioId: Int?,
            subId: Int,
        ) {
            if (partId <= 0) return
            runCatching {
                val curAudio = streams.firstOrNull { it.streamType == 2 && it.selected }?.id
                if (audioId != null && audioId != curAudio) client.setAudioStream(server, partId, audioId)
                val curSub = streams.firstOrNull { it.streamType == 3 && it.selected }?.id ?: 0
                if (subId != curSub) client.setSubtitleStream(server, partId, subId)
            }.onFailure { Log.e("Enregistrement des pistes sur le serveur", it) }
        }

        /** Demande de lecture pour un clip (préroll ou bande-annonce). */
        fun clip(
            url: String,
            title: String,
            kind: ClipKind,
            token: String,
            prerollKey: String = "",
            prerollName: String = "",
            meta: Metadata = Metadata(title = title),
        ): PlayRequest {
            // Clips carry no version or track choice and always play directly from the start, and
            // the duration comes from meta, which defaults to a title-only Metadata.
            val choices = Choices(0, 0, null, 0)
            val durationMs = meta.duration.coerceAtLeast(0L)
            val info = if (kind == ClipKind.PREROLL) "Bonus avant le film · Échap pour passer" else "Bande-annonce"
            return PlayRequest(
                meta = meta, choices = choices, title = title, url = url, token = token,
                startMs = 0L, durationMs = durationMs, info = info, transcoding = false,
                audioRank = null, subRank = 0, externalSub = null,
                sessionId = UUID.randomUUID().toString(),
                kind = kind, prerollKey = prerollKey, prerollName = prerollName,
            )
        }

        /** Épisode suivant de la série. */
        fun nextEpisode(client: PlexClient, server: ServerEndpoint, episode: Metadata): Metadata? {
            // Returns null for non-episodes or when the series key is blank. Otherwise the next
            // episode is the entry after this one in allEpisodes, or null if it is last or
            // missing.
            if (episode.type != "episode" || episode.grandparentRatingKey.isBlank()) return null
            val eps = client.allEpisodes(server, episode.grandparentRatingKey)
            val idx = eps.indexOfFirst { it.ratingKey == episode.ratingKey }
            return if (idx >= 0) eps.getOrNull(idx + 1) else null
        }
    }
}
