package tv.soldefen.desktop.ui

/** Marges de recadrage (gauche, haut, droite, bas). */
internal data class Crop(val left: Int, val top: Int, val right: Int, val bottom: Int)
