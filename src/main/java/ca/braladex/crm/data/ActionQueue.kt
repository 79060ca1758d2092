package ca.braladex.crm.data

import android.content.Context
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The queue file's format: tolerates fields it does not know and writes defaults out in full. */
internal val store = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Persistent offline queue of mutating changes, backed by an app-internal JSON file.
 * Every access is `synchronized` so concurrent read-modify-write cycles from different
 * threads don't clobber each other.
 */
class ActionQueue(context: Context) {

    @Serializable
    private data class Wrapper(val items: List<QueuedAction> = emptyList())

    private val file = File(context.filesDir, "queue.json")
    private val lock = Any()

    fun all(): List<QueuedAction> = synchronized(lock) {
        /**
         * Unreadable or corrupt JSON yields an empty list, so the next save overwrites the bad
         * file.
         */
        runCatching {
            if (!file.exists()) emptyList()
            else store.decodeFromString(Wrapper.serializer(), file.readText()).items
        }.getOrDefault(emptyList())
    }

    /**
     * The lock is reentrant, so calling all() while holding it does not deadlock.
     */
    fun add(action: QueuedAction) = synchronized(lock) { save(all() + action) }

    fun replace(action: QueuedAction) = synchronized(lock) {
        // An unknown id leaves the list unchanged.
        save(all().map { if (it.id == action.id) action else it })
    }

    fun remove(id: String) = synchronized(lock) { save(all().filterNot { it.id == id }) }

    /** Drops items marked sent, of those that [of] picks. */
    fun dropSent(of: (QueuedAction) -> Boolean = { true }) = synchronized(lock) { save(all().filterNot { it.sent && of(it) }) }

    /** Clears everything by deleting the persisted file. */
    fun clear(): Boolean = synchronized(lock) { file.delete() }

    private fun save(items: List<QueuedAction>) {
        // Write failures are swallowed, so the queue can silently stay in its previous state.
        runCatching { file.writeText(store.encodeToString(Wrapper.serializer(), Wrapper(items))) }
    }
}
