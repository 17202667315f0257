package tv.soldefen.desktop.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * État de navigation de la bibliothèque. [cache] garde les données chargées ;
 * [grid] la position de la grille ; [style] la fiche de style ouverte ;
 * [paneBefore] l'onglet quitté, pour le retour.
 */
internal class LibraryState {
    var pane by mutableStateOf(LibraryPane.NEWS)
    var style: StyleCard? by mutableStateOf(null)
    var paneBefore: LibraryPane? by mutableStateOf(null)
    val grid = LazyGridState()
    /**
     * Navigation never clears this.
     */
    val cache = HashMap<String, Any>()

    /** Change d'onglet ; quitte aussi une fiche de style ouverte. */
    fun change(next: LibraryPane) {
        // Reselecting the current tab with no style card open keeps the earlier paneBefore.
        if (next != pane || style != null) paneBefore = pane
        pane = next
        style = null
    }

    /**
     * Retour : ferme la fiche de style, sinon revient à l'onglet quitté.
     * Renvoie faux quand il n'y a plus rien où retourner.
     */
    fun back(): Boolean = when {
        style != null -> { style = null; true }
        // History is one level deep, so a second back without a style card returns false.
        paneBefore != null -> { pane = paneBefore!!; paneBefore = null; true }
        else -> false
    }
}
