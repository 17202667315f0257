package tv.soldefen.plex

/** Le compte plex.tv connecté. */
data class PlexAccount(val id: Long = 0, val name: String = "", val email: String = "", val thumb: String = "")

/** Fiche d'une personne : biographie (de Wikipédia si [fromWikipedia]) et œuvres. */
data class PersonInfo(
    val bio: String = "",
    val fromWikipedia: Boolean = false,
    val works: List<PersonWork> = emptyList(),
    val worksInLibrary: Boolean = false,
)

/** Une œuvre d'une personne ; [ratingKey] non vide quand elle est dans une bibliothèque. */
data class PersonWork(val title: String, val year: Int, val images: List<String>, val ratingKey: String = "", val type: String = "")
