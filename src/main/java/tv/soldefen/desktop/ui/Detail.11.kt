package tv.soldefen.desktop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.soldefen.desktop.player.PlayRequest
import tv.soldefen.plex.PlexClient
import tv.soldefen.plex.model.MediaInfo
import tv.soldefen.plex.model.Metadata
import tv.soldefen.plex.model.RoleItem
import tv.soldefen.plex.model.ServerEndpoint

/**
 * intValue reads the counter without boxing it to an Int object.
 */
internal fun readReloadCounter(reload: MutableIntState) = reload.intValue

internal fun writeReloadCounter(
    reload: MutableIntState,
    value: Int,
) {
    reload.intValue = value
}

/**
 * component1() reads the state's current value and component2() returns its setter, so the writers
 * below invoke that setter to store a value.
 */
private fun readVideoUrl(videoUrl: MutableState<String?>) = videoUrl.component1()

private fun writeVideoUrl(
    videoUrl: MutableState<String?>,
    value: String?,
) = videoUrl.component2().invoke(value)

private fun readEpisodeHovered(hovered: State<Boolean>) = hovered.value

private fun readEpisodeFocused(focused: State<Boolean>) = focused.value

internal fun readCastHovered(hovered: State<Boolean>) = hovered.value

internal fun readCastFocused(focused: State<Boolean>) = focused.value

private fun LazyListScope.castRowContent(
    roles: List<RoleItem>,
    opened: MutableState<RoleItem?>,
    client: PlexClient,
    server: ServerEndpoint,
) {
    // This adds one lazy item per role, so an empty list adds no items.
    items(
        count = roles.size,
        itemContent = castRowItemContent(roles, opened, client, server),
    )
}

private fun readCastOpened(opened: MutableState<RoleItem?>) = opened.component1()

internal fun writeCastOpened(
    opened: MutableState<RoleItem?>,
    item: RoleItem?,
) = opened.component2().invoke(item)

private fun onBackdropVideoShown(
    videoShown: MutableState<Boolean>,
    value: Boolean,
) = writeVideoShown(videoShown, value)

private fun readVideoShown(videoShown: MutableState<Boolean>) = videoShown.component1()

private fun writeVideoShown(
    videoShown: MutableState<Boolean>,
    value: Boolean,
) = videoShown.component2().invoke(value)

private fun readArtAlpha(artAlpha: State<Float>) = artAlpha.value

private fun mediaHeightKey(it: MediaInfo) = it.height

private fun mediaWidthKey(it: MediaInfo) = it.width

private fun mediaBitrateKey(it: MediaInfo) = it.bitrate

private fun startTrailerLoad(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    client: PlexClient,
    server: ServerEndpoint,
    meta: Metadata,
    onPlayClip: (PlayRequest) -> Unit,
    notice: MutableState<String?>,
    options: MutableState<List<Metadata>?>,
) {
    // The busy flag is set synchronously before the coroutine starts, so it is already true when
    // this call returns.
    writeTrailerBusy(busy, true)
    scope.launch {
        loadTrailerOptions(client, server, meta, onPlayClip, busy, notice, options)
    }
}

private fun onTrailerChosen(
    list: List<Metadata>,
    onPlayClip: (PlayRequest) -> Unit,
    options: MutableState<List<Metadata>?>,
    server: ServerEndpoint,
    meta: Metadata,
    index: Int,
) {
    // The picker is closed first, so it also closes when the index is out of range or no clip can
    // be built.
    writeTrailerOptions(options, null)
    // getOrNull turns an out-of-range index into a no-op, and onPlayClip runs only when
    // trailerClipOf returns a request.
    list.getOrNull(index)?.let { trailerClipOf(server, meta, it)?.let(onPlayClip) }
}

private fun readTrailerOptions(options: MutableState<List<Metadata>?>) = options.component1()

internal fun writeTrailerOptions(
    options: MutableState<List<Metadata>?>,
    list: List<Metadata>?,
) = options.component2().invoke(list)

private fun readTrailerBusy(busy: MutableState<Boolean>) = busy.component1()

internal fun writeTrailerBusy(
    busy: MutableState<Boolean>,
    value: Boolean,
) = busy.component2().invoke(value)

private fun readTrailerNotice(notice: MutableState<String?>) = notice.component1()

internal fun writeTrailerNotice(
    notice: MutableState<String?>,
    value: String?,
) = notice.component2().invoke(value)

internal fun trailerClipOf(
    server: ServerEndpoint,
    meta: Metadata,
    trailer: Metadata,
): PlayRequest? = trailerClip(server, meta, trailer)
