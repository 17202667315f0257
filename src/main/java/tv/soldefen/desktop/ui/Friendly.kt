package tv.soldefen.desktop.ui

import java.io.IOException

/** Erreur d'E/S portant un message destiné à l'utilisateur. */
internal class Friendly(
    message: String,
    /** La session est refusée : retour à l'écran de connexion, avec le message. */
    val signIn: Boolean = false,
) : IOException(message)
