package tv.soldefen.desktop.ui

import tv.soldefen.desktop.sys.UpdateOffer
import tv.soldefen.desktop.sys.Updater

/** Ne remonte pas l'erreur : renvoie null si la vérification échoue. */
internal fun checkUpdateOrNull(): UpdateOffer? =
    runCatching { Updater.check() }.getOrNull()
