package tv.soldefen.desktop.ui

import androidx.compose.runtime.mutableStateMapOf
import tv.soldefen.plex.model.Metadata

// In-session edits made from the card menu, keyed by Metadata.ratingKey: deleted items,
// items removed from one place, and items marked seen or unseen.

class CardEdits {
    private val deleted = mutableStateMapOf<String, Boolean>()
    private val removed = mutableStateMapOf<String, Boolean>() // "place|key" hidden from one view
    private val watched = mutableStateMapOf<String, Boolean>() // ratingKey to seen/unseen override

    fun delete(key: String) {
        deleted[key] = true
    }

    fun remove(place: Place, key: String) {
        removed["$place|$key"] = true
    }

    fun setWatched(key: String, value: Boolean) {
        watched[key] = value
    }

    fun isDeleted(key: String) = deleted[key] == true

    fun visible(item: Metadata, place: Place): Boolean {
        val key = item.ratingKey
        // A deletion hides the item everywhere; a removal hides it only in that place.
        if (deleted[key] == true || removed["$place|$key"] == true) return false
        // Continue hides items marked seen, Again hides items marked unseen
        if (place == Place.CONTINUE && watched[key] == true) return false
        // In Again, items with no override stay visible; only an explicit unseen mark hides them.
        return place != Place.AGAIN || watched[key] != false
    }

    // Shows and seasons get their viewed leaf count patched; other items their view count and offset.

    fun apply(item: Metadata): Metadata {
        // Items with no override are returned unchanged.
        val seen = watched[item.ratingKey] ?: return item
        return if (seen) {
            if (item.type == "show" || item.type == "season") {
                item.copy(viewedLeafCount = item.leafCount)
            } else {
                // A higher count is kept: 3 stays 3, 0 becomes 1. The offset is cleared so no
                // resume point remains.
                item.copy(
                    viewCount = maxOf(1, item.viewCount),
                    viewOffset = 0,
                )
            }
        } else {
            if (item.type == "show" || item.type == "season") {
                item.copy(viewedLeafCount = 0)
            } else {
                item.copy(viewCount = 0, viewOffset = 0)
            }
        }
    }
}
