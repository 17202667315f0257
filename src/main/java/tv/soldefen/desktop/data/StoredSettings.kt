package tv.soldefen.desktop.data

import kotlinx.serialization.Serializable

/**
 * Préférences de l'application, sérialisables ; chaque champ a une valeur par défaut.
 */
@Serializable
data class StoredSettings(
    val clientId: String = "",
    // Identité de l'utilisateur actif
    val token: String = "",
    val serverId: String = "",
    val accountId: Long = 0,
    val accountName: String = "",
    val smooth: Boolean = false,
    val prerollLast: String = "",
    val prerollBad: List<String> = emptyList(),
    // Pistes & sous-titres
    val audioLanguage: String = "fr",
    val subtitleMode: String = "forced",
    // Automatisation
    val autoSkipIntro: Boolean = false,
    val autoSkipCredits: Boolean = false,
    // Expérience cinéma
    val prerollMode: String = "sequential",
    val prerollVolume: Int = 75,
    val themeMusic: Boolean = true,
    val themeVolume: Int = 40,
    // Démarrage & maintenance
    val startFullscreen: Boolean = true,
    val autoUpdate: Boolean = true,
    // Bibliothèques masquées
    val hiddenLibraries: Map<String, List<String>> = emptyMap(),
    val sagaMode: Boolean = false,
    // Ordre manuel des bibliothèques, vide = ordre par défaut
    val libraryOrder: Map<String, List<String>> = emptyMap(),
    // Dernier serveur utilisé
    val lastServer: String = "",
)
