package tv.soldefen.desktop.ui

import androidx.compose.runtime.MutableState
import tv.soldefen.plex.auth.PinAuthClient
import tv.soldefen.plex.auth.PinChallenge

/** Interroge le PIN fort [id] avec le code courant. */
private suspend fun pollStrongToken(
    auth: PinAuthClient,
    id: Long,
    strongCode: MutableState<String>,
): PinChallenge? = auth.poll(id, strongCode.value)
