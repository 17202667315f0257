package tv.soldefen.desktop.ui

import java.io.IOException

/** Erreur d'E/S portant un message destiné à l'utilisateur. */
private class Friendly(message: String) : IOException(message)
