/*
 * Builds a Session, an API client and an ActionQueue straight from the application context, signs
 * in against the CrmStub server, and drains queued transitions with Sync, without MainActivity. It
 * checks the Sync.Result counts, the progress callback, the states the server ends in, and each
 * queued action's sent flag and failure text.
 */
package ca.braladex.crm

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ca.braladex.crm.data.ActionQueue
import ca.braladex.crm.data.Credentials
import ca.braladex.crm.data.QueuedAction
import ca.braladex.crm.data.Session
import ca.braladex.crm.data.Sync
import ca.braladex.crm.data.createApi
import ca.braladex.crm.stub.jsonOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Sync.drain against the stand-in, without the activity: what is sent, refused or left for later. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the same sandbox as StandInTest's, so the one stand-in is shared
class SyncTest {

    /**
     * Builds a TRANSITION of one entity to state [to]; when a version is given it is sent as the
     * expected one.
     */
    private fun move(id: String, entity: String, entityId: String, to: String, version: Int? = null) =
        QueuedAction(id, QueuedAction.Kind.TRANSITION, entity = entity, entityId = entityId, to = to, expectedVersion = version)

    @Test
    fun actionsAreSentInOrderRefusedWithTheServersReasonOrLeftForLater() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Brings the shared server back in case an earlier test left it down, then resets it to
        // its seed.
        val server = StandInTest.server.also { StandInTest.bringBack(); it.reset() }
        val session = Session(app.getSharedPreferences("sync", Context.MODE_PRIVATE))
        val api = createApi(app.getString(R.string.api_base_url), session)
        session.save(api.login(Credentials("sofia@braladex.ca", "sales-pass-2024")))
        val queue = ActionQueue(app)
        listOf(
            move("a1", "offer", "o-4", "sent", 4),
            move("a2", "offer", "o-4", "won", 5),
            move("a3", "deal", "dl-2", "closed"),
            move("a4", "offer", "o-5", "won"),
            move("a5", "deal", "dl-3", "purchased"),
        ).forEach(queue::add)
        // The server answers a4 with a 503: it and everything after it wait for a later pass.
        server.store.put("idempotency", jsonOf("id" to "offer/o-5/a4", "status" to 503, "body" to jsonOf("code" to "busy")))

        val progress = mutableListOf<Pair<Int, Int>>()
        // Traced: a1 and a2 move o-4 to sent and then won (sent 2); a3 is refused with a reason
        // (failed 1) and the drain goes on; a4 gets the 503, which ends the pass and leaves a4 and
        // a5 (left 2). So dl-3 stays at deposit, and progress is reported only for the two sent
        // actions, each out of 5.
        assertEquals(Sync.Result(sent = 2, failed = 1, left = 2), Sync(api, queue).drain { done, total -> progress += done to total })
        assertEquals(listOf(1 to 5, 2 to 5), progress)
        assertEquals("won", server.store.state("offers", "o-4"))
        assertEquals("deposit", server.store.state("deals", "dl-3"))
        assertEquals(listOf(true, true, false, false, false), queue.all().map { it.sent })
        assertEquals(listOf(null, null, "Record the delivery address first", null, null), queue.all().map { it.failure })

        // No connection: the refused one is not tried again, the rest stay.
        StandInTest.takeDown()
        // With no connection nothing is sent, and the refused a3 is neither retried nor counted
        // again, so only a4 and a5 remain.
        assertEquals(Sync.Result(sent = 0, failed = 0, left = 2), Sync(api, queue).drain())
        StandInTest.bringBack()
        assertEquals("Record the delivery address first", queue.all()[2].failure)
    }
}
