package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.PinChallenge

/** Interroge le PIN [id] avec le code courant. */
private suspend fun pollRawToken(
    auth: PinAuthClient,
    id: Long,
    rawCode: MutableState<String>,
): PinChallenge? = auth.poll(id, rawCode.value)
