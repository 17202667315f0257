/*
 * Each request path is matched against at() patterns and sent to one handler. Watch state, resume
 * points, chosen streams, removals and sessions are kept only in this object's memory and are lost
 * when the process stops, whereas Plex stores them in its database.
 */
package tv.soldefen.stubs

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject

/**
 * Stands for a Plex Media Server: a small working replacement serving the [Library] of a folder (see
 * Library.kt for its description file). It answers every endpoint PlexClient calls, computed from the
 * library, keeps in memory what clients change (watched state, resume points, chosen streams, deletions,
 * continue-watching removals), serves media files with HTTP Range, images (the described file, else a
 * generated placeholder), downloads, and the universal transcode address, which streams the original
 * file unconverted. Every request but `/identity` needs the server token (header or query `X-Plex-Token`).
 */
class MediaServer(private val lib: Library) {
    private val token = lib.d.server.token
    /** Continue-watching removals: film or show key → its last activity (ms) when removed. */
    private val removed = ConcurrentHashMap<String, Long>()
    /** Transcode sessions started and not stopped. */
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val queues = AtomicInteger()

    fun handle(c: Call) {
        val seg = c.path.trim('/').split('/')
        if (seg == listOf("identity")) {
            return c.json(200, obj("MediaContainer" to obj("size" to 0, "claimed" to true,
                "machineIdentifier" to lib.d.server.machineIdentifier, "friendlyName" to lib.d.server.name)))
        }
        // Only the single server token from library.json is accepted. Plex also accepts the tokens
        // of other accounts allowed on the server.
        if (c.param("X-Plex-Token") != token) return c.text(401, "jeton refusé")
        at(seg, "library/sections")?.let { return c.list(lib.sections.map(::section), "Directory") }
        at(seg, "library/sections/*/**")?.let { (k) ->
            val s = lib.sections.firstOrNull { it.key == k } ?: return c.text(404, "section inconnue")
            return when (seg.getOrNull(3)) {
                "all" -> c.list(all(c, s))
                "genre" -> c.list(s.items.flatMap { it.genres }.distinct().sortedBy { it.second.lowercase() }.map { (id, name) ->
                    obj("key" to id, "title" to name, "type" to "genre", "fastKey" to "/library/sections/$k/all?genre=$id")
                }, "Directory")
                "collections" -> c.list(lib.collections.filter { it.section == s }.map { meta(it) })
                "onDeck" -> c.list(deck(s).map { meta(it) })
                "recentlyAdded" -> c.list(recent(s).map { meta(it) })
                else -> Unit
            }
        }
        at(seg, "hubs/sections/*")?.let { (k) ->
            val s = lib.sections.firstOrNull { it.key == k } ?: return c.text(404, "section inconnue")
            val kind = if (s.type == "movie") "movie" else "tv"
            // Only two hubs are built per section, in-progress or on-deck and recently added. Plex
            // answers more hubs for a section.
            val hubs = listOf(
                Triple(if (s.type == "movie") "movie.inprogress" else "tv.ondeck", "Reprendre", deck(s)),
                Triple("$kind.recentlyadded", "Ajouts récents", recent(s)),
            ).map { (id, title, list) ->
                obj("hubIdentifier" to "$id.$k", "title" to title, "type" to s.type, "size" to list.size, "Metadata" to list.map { meta(it) })
            }
            return c.list(hubs, "Hub")
        }
        at(seg, "library/metadata/*/**")?.let { (rk) ->
            val item = lib.items[rk] ?: return c.text(404, "élément inconnu")
            return when (seg.getOrNull(3)) {
                null -> if (c.method == "DELETE") { delete(item); c.text(200, "") }
                        else c.list(listOf(meta(item, c.query["includeMarkers"] == "1")))
                "children" -> c.list(item.children.map { meta(it) })
                "allLeaves" -> c.list(item.leaves.map { meta(it) })
                "extras" -> c.list(item.extras.map { meta(it) })
                "onDeck" -> c.list(listOfNotNull(next(item, fresh = true)).map { meta(it) })
                "thumb", "art" -> picture(c, c.path)
                "theme" -> lib.file(item.e.theme)?.let { c.file(it, typeOf(it)) } ?: Unit
                else -> Unit
            }
        }
        at(seg, "library/collections/*/children")?.let { (rk) ->
            val item = lib.collections.firstOrNull { it.rk == rk } ?: return c.text(404, "collection inconnue")
            return c.list(item.children.map { meta(it) })
        }
        at(seg, "library/parts/*")?.let { (id) -> return choose(c, lib.parts[id.toLongOrNull()]) }
        at(seg, "library/parts/*/**")?.let { (id) ->
            val part = lib.parts[id.toLongOrNull()] ?: return c.text(404, "fichier inconnu")
            return c.file(part.file, typeOf(part.file), part.file.name.takeIf { c.query["download"] == "1" })
        }
        at(seg, "library/streams/*")?.let { (id) ->
            val f = lib.streams[id.toIntOrNull()]?.file ?: return c.text(404, "sous-titres inconnus")
            return c.file(f, typeOf(f))
        }
        at(seg, "library/people/*/thumb")?.let { return picture(c, c.path) }
        at(seg, "library/people/*")?.let { (id) ->
            val p = lib.people.values.firstOrNull { it.id == id } ?: return c.text(404, "personne inconnue")
            return c.list(listOf(obj("id" to p.id, "tag" to p.info.name, "title" to p.info.name, "type" to "person",
                "thumb" to "/library/people/${p.id}/thumb", "summary" to p.info.summary.ifBlank { null })), "Directory")
        }
        at(seg, ":/scrobble")?.let { return watch(c, true) }
        at(seg, ":/unscrobble")?.let { return watch(c, false) }
        at(seg, ":/timeline")?.let { return timeline(c) }
        at(seg, "actions/removeFromContinueWatching")?.let {
            val item = lib.items[c.query["ratingKey"] ?: c.query["key"]] ?: return c.text(404, "élément inconnu")
            val key = if (item.type == "episode") item.parent?.parent ?: item else item
            removed[key.rk] = activity(key)
            return c.text(200, "")
        }
        at(seg, "playQueues")?.let { return cinema(c) }
        // A described image file is sent at its own size, and width and height only size the
        // generated placeholder. Plex's photo transcoder scales the image to the asked size.
        at(seg, "photo/:/transcode")?.let {
            val url = c.query["url"].orEmpty()
            return picture(c, if (url.startsWith("http")) java.net.URI(url).path else url)
        }
        at(seg, "video/:/transcode/universal/stop")?.let {
            val session = c.query["session"].orEmpty()
            println("[pms] fin de la session de conversion $session (${if (sessions.remove(session)) "connue" else "inconnue"})")
            return c.text(200, "")
        }
        at(seg, "video/:/transcode/universal/*")?.let { return transcode(c) }
    }

    /** The wildcards of [pattern] (`*` one segment, `**` the rest) in [seg], or null when it doesn't match. */
    private fun at(seg: List<String>, pattern: String): List<String>? {
        val p = pattern.split('/')
        val rest = p.last() == "**"
        if (if (rest) seg.size < p.size - 1 else seg.size != p.size) return null
        val vars = ArrayList<String>()
        for (i in p.indices) {
            if (p[i] == "**") break
            if (p[i] == "*") vars += seg[i] else if (p[i] != seg[i]) return null
        }
        return vars
    }

    /** A MediaContainer answer, paged by X-Plex-Container-Start/Size (query or header). */
    private fun Call.list(entries: List<JsonObject>, kind: String = "Metadata") {
        val start = param("X-Plex-Container-Start")?.toIntOrNull() ?: 0
        val page = entries.drop(start).take(param("X-Plex-Container-Size")?.toIntOrNull() ?: Int.MAX_VALUE)
        json(200, obj("MediaContainer" to mapOf("size" to page.size, "totalSize" to entries.size, "offset" to start, kind to page)))
    }

    private fun section(s: Section) = obj("key" to s.key, "title" to s.title, "type" to s.type, "language" to "fr-FR",
        "agent" to if (s.type == "movie") "tv.plex.agents.movie" else "tv.plex.agents.series",
        "scanner" to if (s.type == "movie") "Plex Movie" else "Plex TV Series")

    /** /library/sections/{k}/all: by title, filtered by `genre=k1,k2` (or) and `actor=id`, with collections on demand. */
    private fun all(c: Call, s: Section): List<JsonObject> {
        var list = s.items.sortedBy { it.title.lowercase() }
        c.query["genre"]?.split(',')?.let { keys -> list = list.filter { it.genres.any { g -> g.first in keys } } }
        c.query["actor"]?.let { id -> list = list.filter { it.cast.any { (p, _) -> p.id == id } } }
        val sagas = if (c.query["includeCollections"] == "1") lib.collections.filter { it.section == s && it.children.isNotEmpty() } else emptyList()
        return (list + sagas).map { meta(it) }
    }

    /** Last activity (ms) of an item or of any of its episodes. */
    private fun activity(i: Item): Long = i.leaves.maxOfOrNull { it.lastViewedAt } ?: 0

    /**
     * The episode to watch in [show]: the last one played if unfinished, else the first unwatched one
     * after it; with [fresh], the first unwatched episode of a show never played.
     */
    private fun next(show: Item, fresh: Boolean): Item? {
        if (show.type != "show") return null
        val eps = show.leaves
        val last = eps.filter { it.lastViewedAt > 0 }.maxByOrNull { it.lastViewedAt }
            ?: return if (fresh) eps.firstOrNull { it.viewCount == 0 } else null
        if (last.viewCount == 0 || last.viewOffset > 0) return last
        return eps.drop(eps.indexOf(last) + 1).firstOrNull { it.viewCount == 0 }
    }

    /** Films in progress and the next episode of each show begun, latest activity first, minus removals. */
    private fun deck(s: Section): List<Item> =
        s.items.filter { (removed[it.rk] ?: -1) < activity(it) }
            .sortedByDescending { activity(it) }
            .mapNotNull { if (it.type == "movie") it.takeIf { m -> m.viewOffset > 0 } else next(it, fresh = false) }

    /** Films, or episodes for a show section, newest first. */
    private fun recent(s: Section): List<Item> =
        (if (s.type == "show") s.items.flatMap { it.leaves } else s.items.toList())
            .sortedWith(compareByDescending<Item> { it.addedAt }.thenByDescending { it.rk.toInt() })

    /**
     * The item and its children are dropped only from the in-memory library and collections, and
     * the files stay on disk. Plex deletes the media files when media deletion is allowed.
     */
    private fun delete(i: Item) {
        i.children.toList().forEach(::delete)
        lib.items.remove(i.rk)
        i.parent?.children?.remove(i)
        i.section?.items?.remove(i)
        lib.collections.remove(i)
        lib.collections.forEach { it.children.remove(i) }
        println("[pms] « ${i.title} » retiré de la bibliothèque (fichiers laissés sur le disque)")
    }

    /** /:/scrobble and /:/unscrobble ?key={rk}: every episode of a show/season, every film of a collection. */
    private fun watch(c: Call, yes: Boolean) {
        val item = lib.items[c.query["key"]] ?: return c.text(404, "élément inconnu")
        val now = System.currentTimeMillis()
        item.leaves.ifEmpty { item.children.flatMap { it.leaves } }.forEach {
            it.viewCount = if (yes) it.viewCount + 1 else 0
            it.viewOffset = 0
            it.lastViewedAt = if (yes) now else 0
        }
        c.text(200, "")
    }

    /** /:/timeline: playing/paused keep the position; "stopped" past 90 % marks the item watched. */
    private fun timeline(c: Call) {
        val item = lib.items[c.query["ratingKey"]] ?: return c.text(404, "élément inconnu")
        val time = c.query["time"]?.toLongOrNull() ?: return c.text(400, "time manquant")
        val duration = c.query["duration"]?.toLongOrNull()?.takeIf { it > 0 } ?: item.duration
        val state = c.query["state"].orEmpty()
        if (state !in setOf("playing", "paused", "stopped", "buffering")) return c.text(400, "state inconnu : $state")
        item.lastViewedAt = System.currentTimeMillis()
        // The 90 % threshold is fixed here and only checked on "stopped". In Plex the watched
        // threshold is a server setting.
        if (state == "stopped" && duration > 0 && time >= duration * 9 / 10) {
            item.viewCount++
            item.viewOffset = 0
        } else {
            item.viewOffset = time
        }
        println("[pms] « ${item.title} » $state à ${time / 1000} s / ${duration / 1000} s (session ${c.header("X-Plex-Session-Identifier")})")
        c.text(200, "")
    }

    /** PUT /library/parts/{id}?audioStreamID=..|subtitleStreamID=.. (0 = no subtitles). */
    private fun choose(c: Call, part: Part?) {
        if (part == null) return c.text(404, "fichier inconnu")
        if (c.method != "PUT") return c.text(405, "PUT attendu")
        fun pick(name: String, type: Int): Int? = c.query[name]?.toIntOrNull()?.let { id ->
            if (id == 0 && type == 3) 0 else part.streams.firstOrNull { it.id == id && it.type == type }?.id ?: -1
        }
        val audio = pick("audioStreamID", 2)
        val subtitle = pick("subtitleStreamID", 3)
        if (audio == -1 || subtitle == -1 || (audio == null && subtitle == null)) return c.text(400, "piste inconnue")
        audio?.let { part.audio = it }
        subtitle?.let { part.subtitle = it }
        c.text(200, "")
    }

    /** POST /playQueues?uri=…/library/metadata/{rk}&extrasPrefixCount=n: prerolls and n trailers, then the film. */
    private fun cinema(c: Call) {
        // The queue is built and answered once but not stored, so it cannot be fetched or changed
        // later by its playQueueID as in Plex.
        if (c.method != "POST") return c.text(405, "POST attendu")
        val rk = c.query["uri"].orEmpty().substringAfter("/library/metadata/", "").substringBefore('/')
        val item = lib.items[rk] ?: return c.text(404, "élément inconnu")
        val count = c.query["extrasPrefixCount"]?.toIntOrNull()
        val before = if (item.type == "movie" && count != null) lib.prerolls + item.extras.filter { it.e.extraType == 1 }.take(count) else emptyList()
        val id = queues.incrementAndGet()
        val queue = (before + item).mapIndexed { n, i -> JsonObject(meta(i) + ("playQueueItemID" to json(id * 1000 + n))) }
        c.json(200, obj("MediaContainer" to obj("size" to queue.size, "playQueueID" to id,
            "playQueueSelectedItemID" to id * 1000 + before.size, "playQueueSelectedItemOffset" to before.size,
            "playQueueTotalCount" to queue.size, "playQueueVersion" to 1, "Metadata" to queue)))
    }

    /** The universal transcoder's start address: the chosen version's file, sent as it is (no transcoder here). */
    private fun transcode(c: Call) {
        // Only path, mediaIndex and session are read from the query. Quality, bitrate and codec
        // parameters, which Plex's transcoder honors, are ignored, and the whole original file is
        // always sent.
        val item = lib.items[c.query["path"].orEmpty().substringAfterLast('/')] ?: return c.text(404, "élément inconnu")
        val media = item.media.getOrNull(c.query["mediaIndex"]?.toIntOrNull() ?: 0) ?: return c.text(404, "version inconnue")
        c.query["session"]?.let { if (sessions.add(it)) println("[pms] session de conversion $it : « ${item.title} » envoyé tel quel") }
        c.file(media.part.file, typeOf(media.part.file))
    }

    /** An image path of this server: the described file, else a placeholder ([w]×[h] from the query if given). */
    private fun picture(c: Call, path: String) {
        val seg = path.substringBefore('?').trim('/').split('/')
        val w = c.query["width"]?.toIntOrNull()
        val h = c.query["height"]?.toIntOrNull()
        at(seg, "library/people/*/thumb")?.let { (id) ->
            val p = lib.people.values.firstOrNull { it.id == id } ?: return c.text(404, "personne inconnue")
            return lib.file(p.info.thumb)?.let { c.file(it, typeOf(it)) } ?: placeholder(c, 0x5B8DB8, w ?: 300, h ?: 300)
        }
        val rk = at(seg, "library/metadata/*/**")?.first() ?: return c.text(404, "image inconnue")
        val item = lib.items[rk] ?: return c.text(404, "élément inconnu")
        val art = seg.getOrNull(3) == "art"
        val show = generateSequence(item) { it.parent }.last()
        val described = if (art) show.e.art else item.e.thumb.ifBlank { if (item.type == "season") show.e.thumb else "" }
        lib.file(described)?.let { return c.file(it, typeOf(it)) }
        val wide = art || item.type == "episode" || item.type == "clip"
        val color = mapOf("movie" to 0x2A9D8F, "show" to 0x7B5EA7, "season" to 0x9D7BD8, "episode" to 0xE9A23B,
            "collection" to 0xD4AF37, "clip" to 0xE76F51)[item.type] ?: 0x888888
        placeholder(c, color, w ?: if (wide) 640 else 300, h ?: if (wide) 360 else 450)
    }

    /** A plain generated PNG: one solid disc of the kind's [color] on a dark ground. */
    private fun placeholder(c: Call, color: Int, width: Int, height: Int) {
        val w = width.coerceIn(1, 2000)
        val h = height.coerceIn(1, 2000)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0x1B2026)
        g.fillRect(0, 0, w, h)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(color)
        val d = minOf(w, h) * 3 / 5
        g.fillOval((w - d) / 2, (h - d) / 2, d, d)
        g.dispose()
        c.bytes(200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
    }

    /** An item as Plex Metadata (field names of tv.soldefen.plex.model). */
    private fun meta(i: Item, markers: Boolean = false): JsonObject {
        val e = i.e
        val season = if (i.type == "episode") i.parent else if (i.type == "season") i else null
        val show = generateSequence(i) { it.parent }.last().takeIf { it.type == "show" }
        val artOf = show ?: i
        val m = linkedMapOf<String, Any?>(
            "ratingKey" to i.rk,
            "key" to when (i.type) {
                "show", "season" -> "/library/metadata/${i.rk}/children"
                "collection" -> "/library/collections/${i.rk}/children"
                else -> "/library/metadata/${i.rk}"
            },
            "guid" to e.guid.ifBlank { "local://${i.rk}" },
            "type" to i.type,
            "title" to title(i),
            "summary" to e.summary.ifBlank { null },
            "tagline" to e.tagline.ifBlank { null },
            "contentRating" to e.contentRating.ifBlank { null },
            "year" to e.year.takeIf { it > 0 },
            "rating" to e.rating.takeIf { it > 0 },
            "audienceRating" to e.audienceRating.takeIf { it > 0 },
            "index" to i.index.takeIf { it > 0 },
            "thumb" to "/library/metadata/${i.rk}/thumb/${i.addedAt}",
            "art" to "/library/metadata/${artOf.rk}/art/${artOf.addedAt}",
            "theme" to lib.file(e.theme)?.let { "/library/metadata/${i.rk}/theme/${i.addedAt}" },
            "addedAt" to i.addedAt,
            "updatedAt" to i.addedAt,
            "librarySectionID" to i.section?.key?.toLong(),
            "librarySectionTitle" to i.section?.title,
        )
        if (i.type == "clip") {
            m["extraType"] = e.extraType
            m["subtype"] = if (e.extraType == 1) "trailer" else "clip"
        }
        if (show != null && i != show) {
            val parent = if (i.type == "episode") season!! else show
            m += mapOf("parentRatingKey" to parent.rk, "parentTitle" to title(parent), "parentIndex" to parent.index.takeIf { it > 0 },
                "parentThumb" to "/library/metadata/${parent.rk}/thumb/${parent.addedAt}")
            if (i.type == "episode") m += mapOf("grandparentRatingKey" to show.rk, "grandparentTitle" to show.title,
                "grandparentThumb" to "/library/metadata/${show.rk}/thumb/${show.addedAt}",
                "grandparentArt" to "/library/metadata/${show.rk}/art/${show.addedAt}")
        }
        if (i.type == "show" || i.type == "season") {
            m["leafCount"] = i.leaves.size
            m["viewedLeafCount"] = i.leaves.count { it.viewCount > 0 }
        }
        if (i.type == "show" || i.type == "collection") m["childCount"] = i.children.size
        if (i.media.isNotEmpty()) {
            m["duration"] = i.duration
            m["viewOffset"] = i.viewOffset.takeIf { it > 0 }
            m["viewCount"] = i.viewCount.takeIf { it > 0 }
            m["lastViewedAt"] = (i.lastViewedAt / 1000).takeIf { it > 0 }
            m["Media"] = i.media.map(::media)
        }
        if (markers && e.markers.isNotEmpty()) {
            m["Marker"] = e.markers.map { mapOf("type" to it.type, "startTimeOffset" to it.start, "endTimeOffset" to it.end) }
        }
        m["Genre"] = i.genres.map { (id, name) -> mapOf("id" to id, "tag" to name) }.ifEmpty { null }
        m["Director"] = e.directors.map { mapOf("tag" to it) }.ifEmpty { null }
        m["Writer"] = e.writers.map { mapOf("tag" to it) }.ifEmpty { null }
        m["Role"] = i.cast.map { (p, role) ->
            mapOf("id" to p.id, "tag" to p.info.name, "role" to role, "thumb" to "/library/people/${p.id}/thumb")
        }.ifEmpty { null }
        m["Guid"] = e.guids.map { mapOf("id" to it) }.ifEmpty { null }
        return json(m) as JsonObject
    }

    private fun title(i: Item) = i.title.ifBlank { if (i.type == "season") "Saison ${i.index}" else "Épisode ${i.index}" }

    private fun media(m: Media): Map<String, Any?> {
        val p = m.part
        val ext = p.file.extension.lowercase()
        return mapOf(
            "id" to m.id, "duration" to p.duration, "bitrate" to m.bitrate, "width" to m.width, "height" to m.height,
            "videoResolution" to m.resolution, "videoCodec" to m.videoCodec, "audioCodec" to m.audioCodec, "container" to ext,
            "audioChannels" to p.streams.firstOrNull { it.type == 2 }?.channels,
            "Part" to listOf(mapOf(
                "id" to p.id, "key" to "/library/parts/${p.id}/${p.file.lastModified() / 1000}/file.$ext",
                "file" to p.file.absolutePath, "size" to p.file.length(), "duration" to p.duration, "container" to ext,
                "Stream" to p.streams.map { stream(m, it) },
            )),
        )
    }

    private fun stream(m: Media, s: Stream): Map<String, Any?> {
        val lang = langName(s.lang)
        val codec = s.codec.uppercase()
        val channels = when (s.channels) { 1 -> "Mono"; 2 -> "Stéréo"; 6 -> "5.1"; 8 -> "7.1"; else -> "${s.channels} canaux" }
        val display = when (s.type) {
            1 -> "${if (m.resolution.all { it.isDigit() }) m.resolution + "p" else m.resolution.uppercase()} ($codec)"
            2 -> "$lang ($codec $channels)"
            else -> "$lang${if (s.forced) " forcés" else ""} ($codec${if (s.file != null) " externe" else ""})"
        }
        return mapOf(
            "id" to s.id, "streamType" to s.type, "index" to s.index.takeIf { s.file == null }, "codec" to s.codec,
            "key" to s.file?.let { "/library/streams/${s.id}" },
            "selected" to (s.id == m.part.audio || s.id == m.part.subtitle).takeIf { it },
            "default" to s.default.takeIf { it }, "forced" to s.forced.takeIf { it },
            "channels" to s.channels.takeIf { it > 0 },
            "width" to s.width.takeIf { it > 0 }, "height" to s.height.takeIf { it > 0 },
            "colorTrc" to s.colorTrc.ifBlank { null },
            "language" to lang.takeIf { s.type != 1 },
            "languageCode" to s.lang.ifBlank { null }?.let { java.util.Locale(it).isO3Language },
            "languageTag" to s.lang.ifBlank { null },
            "title" to s.title.ifBlank { null },
            "displayTitle" to display,
            "extendedDisplayTitle" to if (s.title.isBlank()) display else "${s.title} ($display)",
        )
    }
}
