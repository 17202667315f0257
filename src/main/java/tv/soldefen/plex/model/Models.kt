package tv.soldefen.plex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un serveur Plex Media Server joignable : identifiant machine, nom, adresse retenue, jeton
 * d'accès et adresses candidates (plex.tv les donne ; [uri] est celle qui a répondu).
 * Sérialisé dans settings.json : chaque champ a une valeur par défaut.
 */
@Serializable
data class ServerEndpoint(
    val clientIdentifier: String = "",
    val name: String = "",
    val uri: String = "",
    val accessToken: String = "",
    val connections: List<String> = emptyList(),
    val owned: Boolean = false,
)

/** Une bibliothèque (Directory de /library/sections). */
@Serializable
data class LibrarySection(
    val key: String = "",
    val title: String = "",
    val type: String = "",
    val agent: String = "",
    val scanner: String = "",
) {
    /** Bibliothèque de vidéos personnelles (agent « none » ou scanner « Personal Media »). */
    val personal: Boolean
        get() = agent.endsWith(".none") || scanner.contains("Personal Media", ignoreCase = true)
}

/** Un élément de métadonnées Plex (film, série, saison, épisode, collection, bande-annonce…). */
@Serializable
data class Metadata(
    val ratingKey: String = "",
    val key: String = "",
    val guid: String = "",
    val type: String = "",
    val title: String = "",
    val parentTitle: String = "",
    val grandparentTitle: String = "",
    val parentRatingKey: String = "",
    val grandparentRatingKey: String = "",
    val index: Int = 0,
    val parentIndex: Int = 0,
    val year: Int = 0,
    val duration: Long = 0,
    val viewOffset: Long = 0,
    val viewCount: Int = 0,
    val leafCount: Int = 0,
    val viewedLeafCount: Int = 0,
    val childCount: Int = 0,
    /** Nombre d'ajouts regroupés (calculé côté client, pas un champ Plex). */
    val added: Int = 0,
    val thumb: String = "",
    val art: String = "",
    val parentThumb: String = "",
    val grandparentThumb: String = "",
    val grandparentArt: String = "",
    val theme: String = "",
    val summary: String = "",
    val tagline: String = "",
    val contentRating: String = "",
    val rating: Double = 0.0,
    val audienceRating: Double = 0.0,
    val librarySectionID: Long = 0,
    val extraType: Int = 0,
    val addedAt: Long = 0,
    @SerialName("Media") val media: List<MediaInfo> = emptyList(),
    @SerialName("Role") val role: List<RoleItem> = emptyList(),
    @SerialName("Genre") val genre: List<TagItem> = emptyList(),
    @SerialName("Director") val director: List<TagItem> = emptyList(),
    @SerialName("Writer") val writer: List<TagItem> = emptyList(),
    @SerialName("Guid") val guids: List<TagItem> = emptyList(),
    @SerialName("Marker") val markers: List<MarkerInfo> = emptyList(),
)

/** Une étiquette Plex (genre, réalisateur, scénariste, identifiant externe…). */
@Serializable
data class TagItem(
    val id: String = "",
    val tag: String = "",
    val key: String = "",
    val title: String = "",
)

/** Une version d'un média (Plex Media). */
@Serializable
data class MediaInfo(
    val id: Long = 0,
    val videoResolution: String = "",
    val videoCodec: String = "",
    val audioCodec: String = "",
    val container: String = "",
    val bitrate: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val duration: Long = 0,
    @SerialName("Part") val part: List<MediaPart> = emptyList(),
)

/** Un fichier d'une version (Plex Part). */
@Serializable
data class MediaPart(
    val id: Long = 0,
    val key: String = "",
    val file: String = "",
    val container: String = "",
    val size: Long = 0,
    val duration: Long = 0,
    @SerialName("Stream") val stream: List<StreamInfo> = emptyList(),
)

/** Une piste (Plex Stream) : 1 vidéo, 2 audio, 3 sous-titres. */
@Serializable
data class StreamInfo(
    val id: Int = 0,
    val streamType: Int = 0,
    val index: Int = 0,
    val selected: Boolean = false,
    val forced: Boolean = false,
    val key: String = "",
    val codec: String = "",
    val channels: Int = 0,
    val language: String = "",
    val languageCode: String = "",
    val languageTag: String = "",
    val displayTitle: String = "",
    val extendedDisplayTitle: String = "",
    val colorTrc: String = "",
    @SerialName("DOVIPresent") val doviPresent: Boolean = false,
)

/** Un rôle de la distribution (Plex Role) : [tag] est le nom de la personne, [role] le personnage. */
@Serializable
data class RoleItem(
    val id: String = "",
    val tag: String = "",
    val role: String = "",
    val thumb: String = "",
)

/** Une tablette de l'accueil d'une section (Plex Hub). */
@Serializable
data class HubEntry(
    val hubIdentifier: String = "",
    val title: String = "",
    @SerialName("Metadata") val metadata: List<Metadata> = emptyList(),
)

/** Un marqueur de chapitre (Plex Marker) : « intro » ou « credits », en ms. */
@Serializable
data class MarkerInfo(
    val type: String = "",
    val startTimeOffset: Long = 0,
    val endTimeOffset: Long = 0,
)
