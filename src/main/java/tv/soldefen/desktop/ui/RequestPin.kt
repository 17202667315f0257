/*
 * Suspends until the PIN client creates a PIN challenge, then returns it.
 */
package tv.soldefen.desktop.ui

import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.PinChallenge

private suspend fun requestPin(auth: PinAuthClient): PinChallenge = auth.createPin()
