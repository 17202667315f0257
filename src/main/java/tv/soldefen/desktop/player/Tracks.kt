package tv.soldefen.desktop.player

import tv.soldefen.desktop.data.Prefs
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.StreamInfo
import java.util.Locale

/**
 * Catalogues audio/sous-titres d'un [Metadata] et règles de choix par défaut
 * (langue audio préférée + mode sous-titres).
 */
object Tracks {

    // --- Normalisation des langues ---

    private val iso3: Map<String, String> by lazy {
        // Bibliographic aliases go in first, then every terminology code from the JDK; a later put
        // with the same key replaces the earlier value.
        buildMap {
            // Alias bibliographiques (codes hérités)
            put("fre", "fr"); put("ger", "de"); put("dut", "nl"); put("chi", "zh")
            put("cze", "cs"); put("gre", "el"); put("per", "fa"); put("rum", "ro")
            put("slo", "sk"); put("alb", "sq"); put("arm", "hy"); put("baq", "eu")
            put("bur", "my"); put("geo", "ka"); put("ice", "is"); put("mac", "mk")
            put("mao", "mi"); put("may", "ms"); put("tib", "bo"); put("wel", "cy")
            for (code in Locale.getISOLanguages()) {
                try {
                    val loc = Locale(code)
                    // isO3Language throws when a language has no 3-letter code; the catch skips
                    // that entry so the rest of the map still builds.
                    put(loc.isO3Language, code)
                } catch (_: Throwable) {}
            }
        }
    }

    /** Code 2 lettres d'un code langue brut Plex ("fr", "fre", "fra", "fr-FR", …). */
    fun lang2(raw: String): String {
        // "fr-FR" and "fr_FR" both become "fr", and "fre" or "fra" go through iso3. An unknown
        // code comes back lowercased but otherwise unchanged.
        val code = raw.lowercase().substringBefore('-').substringBefore('_').trim()
        return if (code.length == 2) code else (iso3[code] ?: code)
    }

    /**
     * languageTag wins when it is non-blank; languageCode is only the fallback.
     */
    fun language(stream: StreamInfo): String = lang2(stream.languageTag.ifBlank { stream.languageCode })

    fun label(stream: StreamInfo): String {
        val t = stream.extendedDisplayTitle.ifBlank { stream.displayTitle }
        return t.ifBlank { stream.language.ifBlank { "Piste ${stream.id}" } }
    }

    // --- Catalogues ---

    private fun streams(media: tv.soldefen.plex.model.MediaInfo?, type: Int): List<StreamInfo> =
        media?.part?.firstOrNull()?.stream.orEmpty().filter { it.streamType == type }

    /**
     * Only the first part's streams are read. Numbers are 1-based in index order, so a track's
     * number can change when the version changes.
     */
    fun audios(media: tv.soldefen.plex.model.MediaInfo?): List<AudioOption> =
        streams(media, 2).sortedBy { it.index }.mapIndexed { i, s ->
            AudioOption(s.id, label(s), language(s), i + 1)
        }

    /**
     * Sous-titres : pistes embarquées (key vide), triées par index et numérotées 1..n,
     * suivies des fichiers externes (key non vide), numérotés 0.
     */
    fun subtitles(media: tv.soldefen.plex.model.MediaInfo?): List<SubOption> {
        val all = streams(media, 3)
        val embedded = all.filter { it.key.isBlank() }.sortedBy { it.index }
        // External files keep the server's order and are not sorted.
        val external = all.filter { it.key.isNotBlank() }
        return embedded.mapIndexed { i, s ->
            SubOption(s.id, label(s), language(s), s.forced, i + 1, false, "", s.codec)
        } + external.map { s ->
            SubOption(s.id, label(s) + " (fichier)", language(s), s.forced, 0, true, s.key, s.codec)
        }
    }

    // --- Versions (qualités) ---

    fun versions(meta: Metadata): List<Pair<Int, tv.soldefen.plex.model.MediaInfo>> =
        meta.media.withIndex()
            .filter { it.value.part.any { p -> p.key.isNotBlank() } }
            .sortedWith(compareByDescending<IndexedValue<tv.soldefen.plex.model.MediaInfo>> { it.value.height }
                .thenByDescending { it.value.bitrate })
            .map { it.index to it.value }

    fun versionLabel(media: tv.soldefen.plex.model.MediaInfo): String {
        val parts = listOf(
            prettyResolution(media.videoResolution),
            media.videoCodec.uppercase(),
            media.audioCodec.uppercase(),
            if (media.bitrate > 0) "%.1f Mbit/s".format(Locale.FRANCE, media.bitrate / 1000.0) else null,
        )
        return parts.filterNot { it.isNullOrBlank() }.joinToString(" · ")
    }

    /**
     * "" stays "", "sd" becomes "SD", "1080" becomes "1080p" and "4k" becomes "4K".
     */
    fun prettyResolution(raw: String): String = when (raw.lowercase()) {
        "", "sd" -> if (raw.isBlank()) "" else "SD"
        "4k" -> "4K"
        else -> if (raw.all { it.isDigit() }) "${raw}p" else raw.uppercase()
    }

    // --- Hauteurs et débits ---

    /** Hauteur native d'un média (0 si inconnue). */
    fun nativeHeight(media: tv.soldefen.plex.model.MediaInfo?): Int = when {
        media == null -> 0
        media.height > 0 -> media.height
        media.videoResolution.equals("4k", true) -> 2160
        else -> media.videoResolution.toIntOrNull() ?: 0
    }

    /**
     * Hauteurs proposées : 0 = originale, puis les paliers situés à plus de 40 lignes
     * sous la hauteur native (tous si elle est inconnue).
     */
    fun heights(media: tv.soldefen.plex.model.MediaInfo?): List<Int> {
        val n = nativeHeight(media)
        // With a native height of 1080 the result is [0, 720, 480], because 1080 is not below
        // 1040. With 720 it is [0, 480].
        return listOf(0) + listOf(1080, 720, 480).filter { n == 0 || it < n - 40 }
    }

    fun heightLabel(height: Int): String = when (height) {
        0 -> "Originale"
        2160 -> "4K"
        else -> "${height}p"
    }

    /** Débit vidéo cible proportionné à la hauteur demandée. */
    fun bitrateFor(height: Int): Int = when {
        // A height of 0, the "original" entry, falls into the last branch and gives 2 000.
        height >= 2160 -> 20_000
        height >= 1080 -> 8_000
        height >= 720 -> 4_000
        else -> 2_000
    }

    // --- Choix par défaut ---

    fun defaults(meta: Metadata, preference: TrackPreference? = null): Choices {
        val prefs = Prefs.get()
        // If no version has a part key, this falls back to index 0 and the first media. That media
        // may be null, and then no tracks are chosen.
        val (mediaIndex, media) = versions(meta).firstOrNull() ?: (0 to meta.media.firstOrNull())
        val audios = audios(media)
        // The server's selected track is only used if its id also appears in the audio list.
        val serverDefault = media?.part?.firstOrNull()?.stream
            ?.firstOrNull { it.streamType == 2 && it.selected }
            ?.let { s -> audios.firstOrNull { it.id == s.id } }

        // Langue audio préférée : celle de la préférence si non vide, sinon le réglage global.
        val wantedLang = preference?.audioLanguage?.takeIf { it.isNotBlank() } ?: prefs.audioLanguage
        // "orig" skips the language match and takes the server's default track.
        val audio = if (wantedLang == "orig") serverDefault ?: audios.firstOrNull()
                    else audios.firstOrNull { it.language == wantedLang }
                        ?: serverDefault ?: audios.firstOrNull()

        // Sous-titres : la préférence (langue + forced) prime sur le mode global.
        val subs = subtitles(media)
        val sub = when {
            preference != null && preference.subLanguage.isNotBlank() ->
                subs.firstOrNull { it.language == preference.subLanguage && it.forced == preference.subForced }
                    ?: subs.firstOrNull { it.language == preference.subLanguage }
            else -> when (prefs.subtitleMode) {
                "off" -> null
                // Audio FR : forcés FR uniquement ; sinon complets FR en priorité, n'importe quel FR en repli.
                "full" -> if (audio?.language == "fr")
                        subs.firstOrNull { it.forced && it.language == "fr" }
                    else subs.firstOrNull { !it.forced && it.language == "fr" }
                        ?: subs.firstOrNull { it.language == "fr" }
                // Autres modes : forcés dans la langue de l'audio (fr si aucun audio).
                else -> {
                    val audioLang = audio?.language ?: "fr"
                    subs.firstOrNull { it.forced && it.language == audioLang }
                }
            }
        }
        // 0 is stored when no subtitle is chosen.
        return Choices(mediaIndex, 0, audio?.id, sub?.id ?: 0)
    }

    /**
     * Choix rejoués sur un autre média [mediaIndex] (changement de version) : on reprend la langue
     * audio et la langue + type forcé des sous-titres retenus (première piste audio en repli,
     * aucun sous-titre sinon).
     */
    fun forVersion(meta: Metadata, choices: Choices, mediaIndex: Int): Choices {
        // This must read the old selection through choices.mediaIndex before the switch to
        // mediaIndex.
        val pref = preference(meta, choices)
        val media = meta.media.getOrNull(mediaIndex)
        val audios = audios(media)
        val subs = subtitles(media)
        val audio = audios.firstOrNull { it.language == pref.audioLanguage } ?: audios.firstOrNull()
        // Unlike defaults, there is no fallback that ignores the forced flag.
        val sub = if (pref.subLanguage.isBlank()) null
                  else subs.firstOrNull { it.language == pref.subLanguage && it.forced == pref.subForced }
        return Choices(mediaIndex, 0, audio?.id, sub?.id ?: 0)
    }

    /** Exprime/extrait des préférences abstraites (langue + forced) depuis une sélection sur [meta]. */
    fun preference(meta: Metadata, choices: Choices): TrackPreference {
        val media = meta.media.getOrNull(choices.mediaIndex)
        val audio = audios(media).firstOrNull { it.id == choices.audioId }
        val sub = subtitles(media).firstOrNull { it.id == choices.subId }
        return TrackPreference(audio?.language ?: "", sub?.language ?: "", sub?.forced ?: false)
    }
}
