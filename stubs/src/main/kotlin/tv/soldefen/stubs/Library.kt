package tv.soldefen.stubs

import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/*
 * The library of the Plex Media Server stand-in: a folder of media files plus its description file,
 * `library.json` at the folder's root (stubs/make-sample.sh writes one). Every path in it is relative to
 * that folder. Format (every field optional unless marked):
 *
 * {
 *   "server":  {"name": "Salon", "machineIdentifier": "40 hex", "token": "server access token"},
 *   "account": {"id": 1, "username": "demo", "title": "Démo", "email": "…", "token": "plex.tv account token"},
 *   "people":  [{"name"*: "Jeanne Martin", "thumb": "img.png", "summary": "bio kept by the server",
 *                "wikipedia": "bio answered by the Wikipedia stand-in"}],
 *   "sections": [{"title"*: "Films", "type"*: "movie" | "show", "items": [Entry…]}],
 *   "collections": [{"title"*: "…", "summary": "…", "thumb": "…", "items": ["film title", …]}],
 *   "prerolls": [Entry…]            (clips the cinema play queue puts before a film)
 * }
 *
 * Entry (a film, show, season, episode, extra or preroll):
 *   "title", "year", "index" (season/episode number, default its position), "summary", "tagline",
 *   "contentRating", "rating", "audienceRating", "guid" ("plex://movie/…"), "guids" (["imdb://tt…"]),
 *   "genres", "directors", "writers" (names), "cast" ([{"name": person, "role": character}]),
 *   "thumb", "art", "theme" (files; no thumb/art → a generated placeholder), "addedAt" (epoch s, default
 *   the file's date), "file" or "versions" ([{"file"*: "…mkv", "resolution": "1080"}]: the label served as
 *   videoResolution and as the announced frame size), "extras" ([Entry with "extraType", 1 = trailer]),
 *   "seasons" (show → [Entry with "episodes"]), "markers" ([{"type": "intro"|"credits", "start": ms, "end": ms}]).
 *
 * Streams, durations, codecs, sizes and frame sizes are read from the files with ffprobe; external
 * subtitles are the files beside a video named `<video name>.<language>[.forced].srt|vtt|ass`.
 */

@Serializable
class Description(
    val server: ServerInfo = ServerInfo(),
    val account: AccountInfo = AccountInfo(),
    val people: List<PersonInfo> = emptyList(),
    val sections: List<SectionInfo> = emptyList(),
    val collections: List<Entry> = emptyList(),
    val prerolls: List<Entry> = emptyList(),
)

@Serializable
class ServerInfo(val name: String = "Soldefen (stand-in)", val machineIdentifier: String = "", val token: String = "")

@Serializable
class AccountInfo(val id: Long = 1, val username: String = "demo", val title: String = "", val email: String = "", val token: String = "")

@Serializable
class PersonInfo(val name: String, val thumb: String = "", val summary: String = "", val wikipedia: String = "")

@Serializable
class SectionInfo(val title: String, val type: String, val items: List<Entry> = emptyList())

@Serializable
class Entry(
    val title: String = "",
    val year: Int = 0,
    val index: Int = 0,
    val summary: String = "",
    val tagline: String = "",
    val contentRating: String = "",
    val rating: Double = 0.0,
    val audienceRating: Double = 0.0,
    val guid: String = "",
    val guids: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val directors: List<String> = emptyList(),
    val writers: List<String> = emptyList(),
    val cast: List<CastInfo> = emptyList(),
    val thumb: String = "",
    val art: String = "",
    val theme: String = "",
    val addedAt: Long = 0,
    val file: String = "",
    val versions: List<VersionInfo> = emptyList(),
    val extras: List<Entry> = emptyList(),
    val extraType: Int = 1,
    val seasons: List<Entry> = emptyList(),
    val episodes: List<Entry> = emptyList(),
    val markers: List<MarkerInfo> = emptyList(),
    val items: List<String> = emptyList(),
)

@Serializable
class VersionInfo(val file: String, val resolution: String = "")

@Serializable
class CastInfo(val name: String, val role: String = "")

@Serializable
class MarkerInfo(val type: String, val start: Long, val end: Long)

/** A track of a part; [file] is set for an external subtitle file. */
class Stream(val id: Int, val type: Int, val index: Int, val codec: String, val lang: String, val title: String,
             val forced: Boolean, val default: Boolean, val channels: Int, val width: Int, val height: Int,
             val colorTrc: String, val file: File?)

/** A file of a version; [audio]/[subtitle] are the chosen streams (PUT /library/parts/{id}). */
class Part(val id: Long, val file: File, val duration: Long, val streams: List<Stream>) {
    @Volatile var audio: Int = (streams.firstOrNull { it.type == 2 && it.default } ?: streams.firstOrNull { it.type == 2 })?.id ?: 0
    @Volatile var subtitle: Int = streams.firstOrNull { it.type == 3 && it.forced && it.file == null }?.id ?: 0
}

/** A version (Plex Media) of a playable item. */
class Media(val id: Long, val label: String, val bitrate: Int, val part: Part) {
    private val video = part.streams.firstOrNull { it.type == 1 }
    val height: Int = label.toIntOrNull() ?: if (label.equals("4k", true)) 2160 else video?.height ?: 0
    val width: Int = if (label.isNotEmpty() && height > 0) (height * 16 + 8) / 9 else video?.width ?: 0
    val resolution: String = label.ifEmpty {
        when { height >= 2000 -> "4k"; height >= 1000 -> "1080"; height >= 700 -> "720"; height >= 470 -> "480"; else -> "sd" }
    }
    val videoCodec: String = video?.codec.orEmpty()
    val audioCodec: String = part.streams.firstOrNull { it.type == 2 }?.codec.orEmpty()
}

class Person(val id: String, val info: PersonInfo)

class Section(val key: String, val title: String, val type: String) {
    val items = CopyOnWriteArrayList<Item>()
}

/**
 * A movie, show, season, episode, collection or clip (extra/preroll), with what clients change
 * (watched state, resume point, last activity in ms).
 */
class Item(val rk: String, val type: String, val e: Entry, val section: Section?, val parent: Item?) {
    val children = CopyOnWriteArrayList<Item>()
    val media = ArrayList<Media>()
    val extras = ArrayList<Item>()
    val cast = ArrayList<Pair<Person, String>>()
    val genres = ArrayList<Pair<String, String>>()
    /** Season or episode number. */
    var index = 0
    @Volatile var viewCount = 0
    @Volatile var viewOffset = 0L
    @Volatile var lastViewedAt = 0L
    val title: String get() = e.title
    val duration: Long get() = media.firstOrNull()?.part?.duration ?: 0
    val addedAt: Long by lazy {
        when {
            e.addedAt > 0 -> e.addedAt
            media.isNotEmpty() -> media.first().part.file.lastModified() / 1000
            children.isNotEmpty() -> children.maxOf { it.addedAt }
            else -> System.currentTimeMillis() / 1000
        }
    }
    /** Episodes of a show or season, in airing order; the item itself for a film or episode. */
    val leaves: List<Item> get() = if (children.isEmpty()) (if (media.isEmpty()) emptyList() else listOf(this)) else children.flatMap { it.leaves }
}

/** The whole library read from [root]/library.json. */
class Library(val root: File) {
    val d: Description = lenient.decodeFromString(File(root, "library.json").readText())
    val items = java.util.concurrent.ConcurrentHashMap<String, Item>()
    val sections = ArrayList<Section>()
    val collections = CopyOnWriteArrayList<Item>()
    val prerolls = ArrayList<Item>()
    val people = LinkedHashMap<String, Person>()
    val genreIds = LinkedHashMap<String, String>()
    val parts = HashMap<Long, Part>()
    val streams = HashMap<Int, Stream>()
    private var nextKey = 0
    private var nextMedia = 0L
    private var nextStream = 0

    init {
        d.people.forEach { person(it.name, it) }
        d.sections.forEachIndexed { i, s ->
            val section = Section("${i + 1}", s.title, s.type).also { sections += it }
            s.items.forEach { e -> section.items += if (s.type == "show") show(e, section) else playable("movie", e, section, null) }
        }
        d.collections.forEach { c ->
            val members = c.items.mapNotNull { t -> sections.flatMap { it.items }.firstOrNull { it.title == t && (it.type == "movie" || it.type == "show") } }
            collections += item("collection", c, members.firstOrNull()?.section, null).also { it.children += members }
        }
        d.prerolls.forEach { prerolls += playable("clip", it, null, null) }
    }

    fun file(path: String): File? = path.takeIf { it.isNotBlank() }?.let { File(root, it) }?.takeIf { it.isFile }

    private fun person(name: String, info: PersonInfo = PersonInfo(name)): Person =
        people.getOrPut(name.lowercase()) { Person("${people.size + 1}", info) }

    private fun item(type: String, e: Entry, section: Section?, parent: Item?): Item {
        val it = Item("${++nextKey}", type, e, section, parent)
        items[it.rk] = it
        e.cast.forEach { c -> it.cast += person(c.name) to c.role }
        e.genres.forEach { g -> it.genres += genreIds.getOrPut(g.lowercase()) { "${genreIds.size + 1}" } to g }
        return it
    }

    private fun show(e: Entry, section: Section): Item {
        val show = item("show", e, section, null)
        e.seasons.forEachIndexed { i, s ->
            val season = item("season", s, section, show)
            show.children += season
            s.episodes.forEachIndexed { j, ep ->
                season.children += playable("episode", ep, section, season, j + 1)
            }
            season.index = s.index.takeIf { it > 0 } ?: (i + 1)
        }
        return show
    }

    private fun playable(type: String, e: Entry, section: Section?, parent: Item?, position: Int = 0): Item {
        val it = item(type, e, section, parent)
        it.index = e.index.takeIf { i -> i > 0 } ?: position
        val versions = e.versions.ifEmpty { if (e.file.isBlank()) emptyList() else listOf(VersionInfo(e.file)) }
        versions.forEach { v -> it.media += media(v) }
        e.extras.forEach { x -> it.extras += playable("clip", x, null, null) }
        return it
    }

    private fun media(v: VersionInfo): Media {
        val f = File(root, v.file)
        require(f.isFile) { "fichier absent : $f" }
        val probe = ffprobe(f)
        val format = probe["format"]!!.jsonObject
        val list = probe["streams"]?.jsonArray.orEmpty().map { it.jsonObject }.mapNotNull { s ->
            val type = when (s.str("codec_type")) { "video" -> 1; "audio" -> 2; "subtitle" -> 3; else -> return@mapNotNull null }
            if (type == 1 && s["disposition"]?.jsonObject?.get("attached_pic")?.jsonPrimitive?.intOrNull == 1) return@mapNotNull null
            val tags = s["tags"]?.jsonObject
            val disp = s["disposition"]?.jsonObject
            Stream(++nextStream, type, s["index"]!!.jsonPrimitive.int, codec(s.str("codec_name")),
                lang2(tags?.str("language").orEmpty()), tags?.str("title").orEmpty(),
                disp?.get("forced")?.jsonPrimitive?.intOrNull == 1, disp?.get("default")?.jsonPrimitive?.intOrNull == 1,
                s["channels"]?.jsonPrimitive?.intOrNull ?: 0, s["width"]?.jsonPrimitive?.intOrNull ?: 0,
                s["height"]?.jsonPrimitive?.intOrNull ?: 0, s.str("color_transfer"), null)
        }
        // Fichiers de sous-titres à côté de la vidéo : « nom.langue[.forced].srt ».
        val sidecars = f.parentFile.listFiles().orEmpty().sortedBy { it.name }.mapNotNull { s ->
            val rest = s.name.removePrefix(f.nameWithoutExtension + ".")
            if (rest == s.name || s.extension.lowercase() !in setOf("srt", "vtt", "ass")) return@mapNotNull null
            val bits = rest.split('.').dropLast(1)
            Stream(++nextStream, 3, 0, codec(s.extension.lowercase()), lang2(bits.firstOrNull().orEmpty()), "",
                "forced" in bits, false, 0, 0, 0, "", s)
        }
        val duration = ((format.str("duration").toDoubleOrNull() ?: 0.0) * 1000).toLong()
        val part = Part(++nextMedia, f, duration, list + sidecars)
        parts[part.id] = part
        part.streams.forEach { streams[it.id] = it }
        return Media(part.id, v.resolution, (format.str("bit_rate").toLongOrNull() ?: 0).div(1000).toInt(), part)
    }

    private fun ffprobe(f: File): JsonObject {
        val p = ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", f.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "ffprobe ne lit pas $f" }
        return Json.parseToJsonElement(out).jsonObject
    }

    private fun JsonObject.str(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()

    private fun codec(raw: String): String = when (raw) { "subrip" -> "srt"; "webvtt" -> "vtt"; else -> raw }
}

private val lenient = Json { ignoreUnknownKeys = true }

private val iso3 = Locale.getISOLanguages().associateBy { Locale(it).isO3Language } +
    mapOf("fre" to "fr", "ger" to "de", "dut" to "nl", "chi" to "zh", "gre" to "el", "cze" to "cs")

/** Two-letter language code of "fr", "fre", "fra", "fr-FR"…; "" when unknown. */
fun lang2(raw: String): String {
    val code = raw.lowercase().substringBefore('-').substringBefore('_')
    return if (code.length == 2) code else iso3[code].orEmpty()
}

/** "Français", "Anglais"… for a two-letter code. */
fun langName(code: String): String =
    if (code.isEmpty()) "Inconnu" else Locale(code).getDisplayLanguage(Locale.FRENCH).replaceFirstChar { it.uppercase() }
