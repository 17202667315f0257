package tv.soldefen.player

import java.net.URLEncoder
import tv.soldefen.desktop.BuildInfo
import tv.soldefen.plex.PlexHeaders

/** Adresses de lecture convertie par le serveur (transcodeur universel Plex, HLS). */
object StreamUrlFactory {
    /**
     * HLS address of [ratingKey] converted to at most [maxHeight] lines and [maxBitrate] kbit/s.
     * [sessionId] is the id the timeline reports and the transcode stop use. [subtitleStreamId]
     * 0 = no subtitle, [audioStreamId] null = the server's choice. [platform] picks the server's
     * client profile, whose stereo default is lifted to [audioChannels].
     */
    fun transcode(
        baseUrl: String,
        ratingKey: String,
        token: String,
        clientIdentifier: String,
        sessionId: String,
        audioStreamId: Int?,
        subtitleStreamId: Int,
        mediaIndex: Int,
        maxHeight: String,
        maxBitrate: Int,
        videoCodec: String,
        burnSubtitles: Boolean,
        supportsHevc: Boolean,
        audioChannels: Int,
        platform: String,
    ): String {
        val height = maxHeight.toIntOrNull() ?: 1080
        val profile = "add-transcode-target(type=videoProfile&context=streaming&protocol=hls&container=mpegts" +
            "&videoCodec=${if (supportsHevc) "hevc,h264" else videoCodec}&audioCodec=aac,ac3,eac3&replace=true)" +
            "+add-limitation(scope=videoAudioCodec&scopeName=*&type=upperBound&name=audio.channels&value=$audioChannels)"
        val query = listOfNotNull(
            "path" to "/library/metadata/$ratingKey",
            "mediaIndex" to "$mediaIndex",
            "partIndex" to "0",
            "protocol" to "hls",
            "fastSeek" to "1",
            "directPlay" to "0",
            "directStream" to "1",
            "directStreamAudio" to "1",
            // 16:9 width rounded to an even number: 1920x1080, 1280x720, 854x480.
            "videoResolution" to "${(height * 16 / 9 + 1) / 2 * 2}x$height",
            "maxVideoBitrate" to "$maxBitrate",
            "videoBitrate" to "$maxBitrate",
            "videoQuality" to "100",
            "subtitles" to if (burnSubtitles) "burn" else "none",
            "subtitleSize" to "100",
            if (subtitleStreamId > 0) "subtitleStreamID" to "$subtitleStreamId" else null,
            audioStreamId?.let { "audioStreamID" to "$it" },
            "audioBoost" to "100",
            "location" to "lan",
            "session" to sessionId,
            "X-Plex-Session-Identifier" to sessionId,
            "X-Plex-Client-Identifier" to clientIdentifier,
            "X-Plex-Platform" to platform,
            "X-Plex-Product" to PlexHeaders.PRODUCT,
            "X-Plex-Version" to BuildInfo.VERSION,
            "X-Plex-Client-Profile-Extra" to profile,
            "X-Plex-Token" to token,
        ).joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8).replace("+", "%20") }
        return baseUrl.trimEnd('/') + "/video/:/transcode/universal/start.m3u8?" + query
    }
}
