/*
 * Checks that the settings page writes a preference and a library's visibility to the settings
 * file, and calls its libraries callback once. The page needs a ComposeWindow, built and disposed
 * on the Swing thread through onEdt; the file is then read back by a new SettingsStore.
 */
package tv.soldefen.desktop.ui

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import tv.soldefen.desktop.data.SettingsStore
import tv.soldefen.plex.model.LibrarySection
import tv.soldefen.plex.model.ServerEndpoint

/**
 * Runs block on the Swing event thread and waits for it; result is nullable only to be filled from
 * the lambda, hence the unchecked cast back to T.
 */
private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
}

class SettingsPageTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a preference and a shown library are saved`() = runComposeUiTest {
        val file = File(Files.createTempDirectory("settings").toFile(), "settings.json")
        val store = SettingsStore(file)
        // Libraries 2 and 3 start hidden; 3 is not among the sections shown, so it must stay
        // hidden.
        store.saveHiddenLibraries("m1", setOf("2", "3"))
        // Compose's windows are made on the Swing thread.
        val window = onEdt { ComposeWindow() }
        var libraries = 0
        val sections = listOf(LibrarySection("1", "Films", "movie"), LibrarySection("2", "Documentaires", "movie"))
        // The libraries callback counts how often the page reports a change to the shown
        // libraries.
        setContent { SettingsPage(store, window, ServerEndpoint("m1"), sections, { libraries++ }, {}, {}) }

        onNodeWithText("Français").performClick()
        onNodeWithText("Version originale").performClick()
        // Shows Documentaires, the only hidden library listed, leaving {"3"} hidden.
        onNodeWithText("Afficher").performClick()
        // Lets the clicks and their saves finish before the window is disposed and the file read.
        waitForIdle()
        onEdt { window.dispose() }

        val saved = SettingsStore(file)
        // Picking "Version originale" is stored as "orig".
        assertEquals("orig", saved.all().audioLanguage)
        assertEquals(setOf("3"), saved.hiddenLibraries("m1"))
        assertEquals(1, libraries)
        onNodeWithText("Version originale").assertExists()
    }
}
