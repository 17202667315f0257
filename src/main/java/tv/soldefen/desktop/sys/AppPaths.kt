package tv.soldefen.desktop.sys

import java.io.File

/**
 * Platform directories. Configuration lives under %APPDATA% (or ~/.config when
 * it is not set), local work files under %LOCALAPPDATA% (or ~/.cache).
 * Each directory is created on first access.
 */
object AppPaths {
    /**
     * A missing os.name property reads as empty, so the check is then false.
     */
    val isWindows: Boolean =
        (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    private val home = File(System.getProperty("user.home"))

    /**
     * Lazy, so the directory is made on first read, not when the object loads.
     */
    val config: File by lazy {
        val root = System.getenv("APPDATA")?.let(::File) ?: File(home, ".config")
        File(root, "Soldefen").also(File::mkdirs)
    }

    val local: File by lazy {
        val root = System.getenv("LOCALAPPDATA")?.let(::File) ?: File(home, ".cache")
        File(root, "Soldefen").also(File::mkdirs)
    }

    val logs: File by lazy { File(local, "logs").also(File::mkdirs) }
    /**
     * mkdirs also creates the intermediate cache directory; reading this resolves local first.
     */
    val posters: File by lazy { File(local, "cache/posters").also(File::mkdirs) }

    /**
     * Places where the libmpv library may be found, checked in order.
     */
    fun mpvDirs(): List<File> = listOfNotNull(
        // Compose application resources directory, when set.
        System.getProperty("compose.application.resources.dir")?.let(::File),
        // Directory of the jpackage launcher, when set.
        System.getProperty("jpackage.app-path")?.let(::File)?.parentFile,
        // Relative to the working directory.
        File("resources/windows-x64"),
        File("desktop/resources/windows-x64"),
        // The working directory itself.
        File(System.getProperty("user.dir")),
    )
}
