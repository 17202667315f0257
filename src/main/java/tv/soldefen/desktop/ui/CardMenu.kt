package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import tv.soldefen.plex.model.Metadata

/**
 * Pairs the menu's entries with the CardEdits holding in-session card edits.
 */
interface CardMenu {
    val edits: CardEdits

    // The menu entries offered for an item shown in the given place.
    fun entries(item: Metadata, place: Place): List<MenuEntry>

    /** Ouvre la page de l'élément (la carte reçoit le focus au retour). */
    fun open(item: Metadata, place: Place)

    /** Retient la carte à qui rendre le focus au retour sur la page. */
    fun rememberReturn(item: Metadata, place: Place)

    companion object {
        /**
         * Titre à lancer : `resume.value = item; openGen.value++` fait demander à App
         * « Reprendre / Depuis le début » (s'il a un point de lecture), puis le lit.
         */
        val resume: MutableState<Metadata?> = mutableStateOf(null)
        val openGen: MutableIntState = mutableIntStateOf(0)
    }
}
