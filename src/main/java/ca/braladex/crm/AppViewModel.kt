package ca.braladex.crm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ca.braladex.crm.data.ActionQueue
import ca.braladex.crm.data.CachedFeed
import ca.braladex.crm.data.Credentials
import ca.braladex.crm.data.DeviceRegistration
import ca.braladex.crm.data.MeDto
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.RefreshRequest
import ca.braladex.crm.data.Session
import ca.braladex.crm.data.Sync
import ca.braladex.crm.data.createApi
import ca.braladex.crm.data.serverSaid
import ca.braladex.crm.data.store
import ca.braladex.crm.ui.Section
import ca.braladex.crm.ui.openingSection
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

private const val OPENING_KEY = "opening-section"
private const val INSTALLATION_KEY = "installation-id"
private const val FEED_KEY = "cached-feed"
private const val ME_KEY = "signed-in"

/**
 * The one state holder of the app: owns the API client, the offline queue and its sync, and
 * keeps what must survive a restart (session, drafts, the last section, the last feed) in the
 * app's preferences. Each area's actions live beside it in AppViewModel*.kt.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    internal val prefs = app.getSharedPreferences("harbor-desk", Context.MODE_PRIVATE)
    internal val session = Session(prefs)
    internal val api = createApi(app.getString(R.string.api_base_url), session)
    internal val queue = ActionQueue(app)
    internal val sync = Sync(api, queue)

    /**
     * The queue is read at construction, so waiting actions show before any sign-in.
     */
    private val mutable = MutableStateFlow(UiState(queued = queue.all()))
    val state: StateFlow<UiState> = mutable.asStateFlow()
    internal val ui: UiState get() = mutable.value
    internal fun update(change: UiState.() -> UiState) = mutable.update(change)

    init {
        // An expired session resets everything but the queue, so actions waiting to be sent
        // survive until the person signs in again.
        session.onExpired = { update { UiState(queued = queued) } }
        update { restoreDrafts(prefs, this) }
        // Only the presence of a stored access token is checked. Whether it is still accepted
        // shows when enter() calls the server.
        if (session.access != null) viewModelScope.launch { enter() }
    }

    // ── sign-in and the shell ──

    fun signIn(email: String, password: String) {
        update { copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                session.save(api.login(Credentials(email, password)))
                enter()
            } catch (e: Exception) {
                update { copy(loading = false, error = problemOf(e)) }
            }
        }
    }

    /** Who is signed in, where they land, and this device registered for them. */
    private suspend fun enter() {
        val me = try {
            // Every successful me() overwrites the cached person, which the offline branch below
            // reads back.
            api.me().also { prefs.edit().putString(ME_KEY, store.encodeToString(MeDto.serializer(), it)).apply() }
        } catch (e: IOException) {
            // Offline after a restart: the person last signed in, so the cached feed still shows.
            prefs.getString(ME_KEY, null)?.let { store.decodeFromString(MeDto.serializer(), it) } ?: run {
                update { copy(loading = false, error = problemOf(e)) }
                return
            }
        } catch (e: Exception) {
            update { copy(loading = false, error = problemOf(e)) }
            return
        }
        val permissions = me.permissions.toSet()
        // When this is null the section is set to TODAY but is not loaded by enter().
        val opening = openingSection(prefs.getString(OPENING_KEY, null), permissions)
        update {
            copy(
                screen = Screen.Feed, loading = false, error = null,
                person = me.name ?: me.email.orEmpty(), personId = me.id, role = me.role,
                permissions = permissions, section = opening ?: Section.TODAY,
            )
        }
        // Loaded first: a section opened while the calls below run must not be loaded over.
        if (opening != null) load(opening)
        // Failures here are ignored: entering does not depend on device registration or the
        // catalogue.
        runCatching { api.registerDevice(DeviceRegistration(installationId())) }
        runCatching { api.catalogue() }.onSuccess { update { copy(catalogue = it) } }
    }

    /**
     * The id is made once and then always read back. Signing out does not remove it, so it stays
     * the same across people on this device.
     */
    private fun installationId(): String = prefs.getString(INSTALLATION_KEY, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(INSTALLATION_KEY, it).apply() }

    fun signOut() {
        // The refresh token is read before the launch, so it is captured before session.clear()
        // removes it. A failed logout, for example offline, still signs out here.
        val refresh = session.refresh
        viewModelScope.launch {
            if (refresh != null) runCatching { api.logout(RefreshRequest(refresh)) }
            session.clear()
            prefs.edit().remove(ME_KEY).apply()
            // What this person queued is theirs: it is not sent under the next one's name.
            queue.clear()
            update { UiState() }
        }
    }

    fun navigate(section: Section) {
        // The section is stored so the next enter() opens on it.
        prefs.edit().putString(OPENING_KEY, section.key).apply()
        update { copy(section = section) }
        load(section)
    }

    /** Loads what a section shows. */
    fun load(section: Section) {
        when (section) {
            Section.TODAY -> refreshToday()
            Section.APPROVALS -> loadApprovals()
            Section.PRICING -> loadPricing()
            Section.TO_SEND -> loadToSend()
            Section.REQUESTS -> loadRequests()
            Section.DEALS -> loadDeals()
            Section.CLIENTS, Section.DEALERS, Section.NOMINEES -> loadContacts(kindOfSection(section))
            Section.CONTROL -> loadControl()
            Section.ADMIN -> loadPeople()
        }
    }

    fun clearNotice() = update { copy(notice = null) }

    // ── Today and the offline queue ──

    fun refreshToday() {
        update { copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val feed = api.today()
                prefs.edit().putString(FEED_KEY, store.encodeToString(CachedFeed.serializer(), CachedFeed(feed, System.currentTimeMillis()))).apply()
                update { copy(feed = feed, loading = false, online = true, staleAt = null) }
                // A sent action is dropped once its task has left the feed.
                val tasks = (feed.overdue + feed.today + feed.later).map { it.id }.toSet()
                // Only actions already sent are dropped here. An unsent or refused action stays
                // until it is sent or dismissed.
                queue.all().filter { it.sent && it.taskId !in tasks }.forEach { queue.remove(it.id) }
                // The queue is sent only after a successful read, since the server was just
                // reached.
                drain()
            } catch (e: IOException) {
                val cached = cachedFeed()
                // Offline keeps a feed already on screen over the cached one, and keeps the first
                // staleAt. No error is set; offline shows as online = false.
                update { copy(feed = feed ?: cached?.feed, staleAt = staleAt ?: cached?.at, loading = false, online = false) }
            } catch (e: Exception) {
                update { copy(loading = false, error = problemOf(e)) }
            }
        }
    }

    internal fun cachedFeed(): CachedFeed? = prefs.getString(FEED_KEY, null)?.let {
        // A cached feed that cannot be decoded counts as none.
        runCatching { store.decodeFromString(CachedFeed.serializer(), it) }.getOrNull()
    }

    /** Queues a change and sends it at once when the server can be reached. */
    internal fun enqueue(action: QueuedAction) {
        queue.add(action)
        update { copy(queued = queue.all()) }
        viewModelScope.launch { drain() }
    }

    /** Sends what waits in the queue, showing sent of total while it runs. */
    internal suspend fun drain() {
        // Sent and refused actions are not counted. When nothing waits, only the queued list is
        // refreshed.
        val waiting = queue.all().count { !it.sent && it.failure == null }
        if (waiting > 0) {
            update { copy(sending = 0 to waiting) }
            val result = sync.drain { done, total -> update { copy(sending = done to total) } }
            // The app counts as online only when nothing was left unsent. For example, with 3
            // waiting, 2 sent and 1 left, online is false.
            update { copy(sending = null, online = result.left == 0) }
            if (result.sent > 0) load(ui.section)
            // An open deal card shows what was just sent, e.g. the deal now failed.
            if (result.sent > 0 && ui.dealCard != null) refreshDealCard()
        }
        update { copy(queued = queue.all()) }
    }

    /** A screen read again after a send shows the server's state: the sent actions [of] it leave the queue. */
    internal fun dropSent(of: (QueuedAction) -> Boolean) {
        queue.dropSent(of)
        update { copy(queued = queue.all()) }
    }

    /** Try again: the refused action leaves the queue. */
    fun dismissFailure(id: String) {
        queue.remove(id)
        update { copy(queued = queue.all()) }
    }

    /** The server's problem message, or what went wrong on the way. */
    internal fun problemOf(e: Exception): String = when (e) {
        is HttpException -> e.serverSaid() ?: "The server said no (${e.code()})"
        is IOException -> "Can't reach the server — check the connection"
        else -> e.message ?: "Something went wrong"
    }
}
