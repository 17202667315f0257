/*
 * Creates a PIN challenge by passing true to createPin, unlike requestPin's argument-free call.
 */
package tv.soldefen.desktop.ui

import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.PinChallenge

private suspend fun requestStrongPin(auth: PinAuthClient): PinChallenge = auth.createPin(true)
