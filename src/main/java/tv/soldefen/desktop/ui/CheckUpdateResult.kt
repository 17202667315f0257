package tv.soldefen.desktop.ui

import tv.soldefen.desktop.sys.UpdateOffer
import tv.soldefen.desktop.sys.Updater

/**
 * Vérifie les mises à jour ; une exception est capturée dans le Result au lieu d'être propagée.
 */
internal fun checkUpdateResult(): Result<UpdateOffer?> = runCatching { Updater.check(true) }
