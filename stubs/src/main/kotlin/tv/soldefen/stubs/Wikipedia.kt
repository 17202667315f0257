package tv.soldefen.stubs

/**
 * Stands for Wikipedia's page summary service (REST v1): `/api/rest_v1/page/summary/{Title_with_underscores}`
 * answers the `wikipedia` text of the person of that name in the description file, 404 when there is none.
 */
class Wikipedia(private val lib: Library) {
    fun handle(c: Call) {
        val title = c.path.removePrefix("/api/rest_v1/page/summary/").takeIf { it != c.path } ?: return
        val person = lib.d.people.firstOrNull { it.name.equals(title.replace('_', ' '), true) && it.wikipedia.isNotBlank() }
            ?: return c.json(404, obj("type" to "https://mediawiki.org/wiki/HyperSwitch/errors/not_found", "title" to "Not found."))
        c.json(200, obj("type" to "standard", "title" to person.name, "lang" to "fr", "extract" to person.wikipedia))
    }
}
