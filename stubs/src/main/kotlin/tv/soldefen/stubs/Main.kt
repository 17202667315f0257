package tv.soldefen.stubs

import java.io.File

/**
 * Starts every stand-in on 127.0.0.1 over the sample folder given as argument (default stubs/sample):
 * its library.json and media for the Plex Media Server stand-in, `updates/` for the update server and
 * GitHub, `prerolls/` for the preroll folder. Ports come from the environment (STUB_*_PORT), defaults below.
 */
fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val root = File(args.firstOrNull() ?: "stubs/sample").absoluteFile
    fun port(name: String, default: Int) = System.getenv(name)?.toIntOrNull() ?: default
    val pms = port("STUB_PMS_PORT", 32400)
    val github = port("STUB_GITHUB_PORT", 32405)
    val lib = Library(root)
    val updates = Updates(File(root, "updates"), github)
    serve("pms", pms, MediaServer(lib)::handle)
    serve("plextv", port("STUB_PLEXTV_PORT", 32401), PlexTv(lib, pms)::handle)
    serve("votes", port("STUB_VOTES_PORT", 32402), Votes()::handle)
    serve("wikipedia", port("STUB_WIKIPEDIA_PORT", 32403), Wikipedia(lib)::handle)
    serve("updates", port("STUB_UPDATES_PORT", 32404), updates::server)
    serve("github", github, updates::github)
    serve("prerolls", port("STUB_PREROLLS_PORT", 32406), PrerollFolder(File(root, "prerolls"))::handle)
    println("Stand-ins prêts : ${lib.items.size} éléments, ${lib.parts.size} fichiers (${root.path})")
}
