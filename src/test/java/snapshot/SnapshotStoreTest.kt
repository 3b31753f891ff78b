/*
 * Tests drive the snapshot store through the notification channel's calls (accountState, wrap,
 * startAttempt, finishAttempt, releaseAttempt, recover, advanceEpoch) and check it with
 * SnapshotStore's own reads. candidate binds an account, writes a .bin and .meta pair under the
 * snapshots directory, and returns the begin arguments for the epoch, session and generation that
 * binding handed out. The journal holds one attempt at a time. finish, release, recover and
 * advanceEpoch decide whether that attempt is published into the pointer, rolled back, kept as
 * indeterminate or dropped. The pointer keeps the current and previous published ids with a
 * version.
 */
package snapshot

import android.os.SystemClock
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppHarness
import java.io.File
import java.security.MessageDigest

/** The snapshot store through the notification channel's bridge calls and ServiceController. */
@RunWith(RobolectricTestRunner::class)
class SnapshotStoreTest {
    private lateinit var app: AppHarness

    @Before
    fun launch() {
        app = AppHarness.launch()
    }

    /**
     * An error reply comes back as AppHarness.Reply, which fails the cast to Map.
     */
    private fun call(method: String, args: Map<String, Any?>) =
        app.call("com.mivario.clash/notification", method, args) as Map<*, *>

    /** Binds the account [scope], then writes candidate [id] (bin and meta) for the binding it got. */
    private fun candidate(id: String, scope: String = "alice"): Map<String, Any?> {
        // Each accountState call bumps handoffGeneration, so the candidate is bound to the latest
        // binding and is retired by the next call.
        val account = call("accountState", mapOf("accountScope" to scope))
        val body = "payload $id".toByteArray()
        val dir = SnapshotStore.snapshotsDir().apply { mkdirs() }
        File(dir, "$id.bin").writeBytes(body)
        val args = mapOf(
            "candidateId" to id,
            "digest" to MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) },
            "keyAliasVersion" to 1,
            "accountEpoch" to account["accountEpoch"],
            "handoffSession" to account["handoffSession"],
            "handoffGeneration" to account["handoffGeneration"],
            "budgetMs" to 30_000L,
        )
        // The meta holds the begin arguments plus the snapshotId and the keystore and format
        // fields.
        val meta = JSONObject(args).put("snapshotId", id).put("wrapKeystore", "AndroidKeyStore").put("format", "w8")
        File(dir, "$id.meta").writeText(meta.toString())
        return args
    }

    private fun start(args: Map<String, Any?>) = call("startAttempt", args)

    private fun finish(attemptId: String, disposition: String) =
        call("finishAttempt", mapOf("attemptId" to attemptId, "disposition" to disposition))

    @Test
    fun wrapGivesABlobThatOnlyItsOwnBindingUnwraps() {
        val key = ByteArray(32) { it.toByte() }
        // A copy is passed, so the original key stays available to compare, whatever wrap does
        // with its argument.
        val reply = call("wrap", mapOf("key" to key.copyOf(), "snapshotId" to "s1", "accountEpoch" to 7, "keyAliasVersion" to 1))
        assertEquals("ok", reply["status"])
        val blob = reply["bytes"] as ByteArray
        // For a 32-byte key the blob is 12 + 32 + 16 = 60 bytes.
        assertEquals(12 + 32 + 16, blob.size)
        // Only the same snapshotId, epoch and alias version give the key back.
        assertArrayEquals(key, (SnapshotStore.unwrap(blob, "s1", 7, 1) as KeySuccessResult).value)
        // Another snapshotId or epoch fails the tag; an alias never created is missing.
        assertTrue(SnapshotStore.unwrap(blob, "s2", 7, 1) is TransientFailure)
        assertTrue(SnapshotStore.unwrap(blob, "s1", 8, 1) is TransientFailure)
        assertTrue(SnapshotStore.unwrap(blob, "s1", 7, 99) is KeyMissing)
        // Without a key the reply is transient with "bad arguments".
        assertEquals(mapOf("status" to "transient", "reason" to "bad arguments"), call("wrap", mapOf("snapshotId" to "s1")))
    }

    @Test
    fun accountStateBindsTheScopeAndHandsOutGenerations() {
        val first = call("accountState", mapOf("accountScope" to "alice"))
        // The first binding gets epoch 0 and generation 1.
        assertEquals(listOf("ok", 0L, 1L), listOf(first["status"], first["accountEpoch"], first["handoffGeneration"]))
        val again = call("accountState", mapOf("accountScope" to "alice"))
        // Binding the same scope again keeps the epoch and session and moves the generation to 2.
        assertEquals(listOf(0L, 2L, first["handoffSession"]), listOf(again["accountEpoch"], again["handoffGeneration"], again["handoffSession"]))
        // Another account starts a new epoch.
        assertEquals(listOf(1L, 3L), call("accountState", mapOf("accountScope" to "bob")).let { listOf(it["accountEpoch"], it["handoffGeneration"]) })
        // With no scope, the account state is unavailable.
        assertEquals(mapOf("status" to "unavailable", "reason" to "account scope unavailable"), call("accountState", emptyMap()))
    }

    @Test
    fun startAttemptWritesTheJournalAndReleaseAttemptDropsIt() {
        val args = candidate("c1")
        val started = start(args)
        assertEquals("started", started["status"])
        val attemptId = started["attemptId"] as String
        // While the attempt is in flight, the journal's state is COMMITTING.
        assertEquals("COMMITTING", (SnapshotStore.readJournal() as OkJson).json.getString("state"))
        // One journal: another begin is refused while this attempt is in flight.
        assertTrue((start(args)["reason"] as String).startsWith("attempt in flight: $attemptId"))
        // Release drops the journal and names c1 as reclaimable; a second release finds nothing
        // left to settle.
        assertEquals(mapOf("status" to "ok", "reclaimableCandidateId" to "c1"), call("releaseAttempt", mapOf("attemptId" to attemptId)))
        assertEquals(mapOf("status" to "alreadySettled"), call("releaseAttempt", mapOf("attemptId" to attemptId)))
        // A begin without budgetMs is rejected and writes no journal.
        assertEquals(mapOf("status" to "rejected", "reason" to "bad arguments"), start(args - "budgetMs"))
        assertEquals(mapOf("status" to "failed", "reason" to "bad arguments"), call("releaseAttempt", emptyMap()))
    }

    @Test
    fun finishPublishesRollsBackOrKeepsTheJournal() {
        val c1 = start(candidate("c1"))["attemptId"] as String
        // The first Consumed finish publishes version 1 and evicts nothing.
        assertEquals(mapOf("status" to "published", "pointerVersion" to 1L, "evictedIds" to listOf<String>()), finish(c1, "Consumed"))
        val c2 = start(candidate("c2"))["attemptId"] as String
        // NotConsumed rolls back: no candidate is published and the journal is deleted.
        assertEquals(mapOf("status" to "candidateNone"), finish(c2, "NotConsumed"))
        assertSame(NotFoundState.INSTANCE, SnapshotStore.readJournal())
        val c3 = start(candidate("c3"))["attemptId"] as String
        // The rolled-back c2 took no version, so c3 gets version 2.
        assertEquals(2L, finish(c3, "Consumed")["pointerVersion"])
        val c4 = start(candidate("c4"))["attemptId"] as String
        // c3 stays as the previous known good; c1 drops out of the pointer.
        assertEquals(mapOf("status" to "published", "pointerVersion" to 3L, "evictedIds" to listOf("c1")), finish(c4, "Consumed"))
        // The pointer is current c4, previous c3, version 3, epoch 0, and generation 4, which is
        // c4's binding (c1 through c4 each called accountState once).
        assertEquals(SnapshotPointer("c4", "c3", 3, 0, 4), (SnapshotStore.readPointer() as PointerOk).pointer)
        val c5 = start(candidate("c5"))["attemptId"] as String
        // An unknown disposition or an empty id is refused, and the journal stays, so c5 can still
        // be finished.
        assertEquals(mapOf("status" to "failed", "reason" to "bad arguments"), finish(c5, "Unknown"))
        assertEquals(mapOf("status" to "failed", "reason" to "bad arguments"), finish("", "Consumed"))
        // Indeterminate keeps the journal.
        assertEquals(mapOf("status" to "indeterminateRetained"), finish(c5, "Indeterminate"))
        // The kept journal refuses every begin until the account boundary.
        assertTrue((start(candidate("c6"))["reason"] as String).contains("indeterminate"))
        assertEquals("blocked", call("recover", emptyMap())["status"])
    }

    @Test
    fun recoverClearsAJournalLeftBehindAndTheAccountBoundaryReclaimsIt() {
        // With no journal there is nothing to recover.
        assertEquals(mapOf("status" to "none"), call("recover", emptyMap()))
        val args = candidate("c1")
        val c1 = start(args)["attemptId"]
        // Recover refuses while an attempt is pending and names it.
        assertEquals(mapOf("status" to "blocked", "reason" to "pending attempt $c1", "attemptId" to c1), call("recover", emptyMap()))
        // An earlier process stopped between the pointer write and the journal delete: only the journal is dropped.
        SnapshotStore.writePointer(SnapshotPointer("c1", null, 1, 0, args["handoffGeneration"] as Long))
        // The leftover journal still refuses a new begin until recover has run.
        assertTrue((start(candidate("c2"))["reason"] as String).startsWith("attempt in flight: $c1"))
        // The pointer already names c1, so recover only drops the journal and leaves nothing to
        // reclaim.
        assertEquals(mapOf("status" to "recovered", "reclaimableCandidateId" to null), call("recover", emptyMap()))
        assertEquals("started", start(candidate("c2"))["status"])
        // Advancing the epoch to 1 settles the pending c2 attempt and names c2 as reclaimable;
        // afterwards recover has nothing to do.
        assertEquals(mapOf("status" to "ok", "accountEpoch" to 1L, "reclaimableCandidateId" to "c2"), call("advanceEpoch", emptyMap()))
        assertEquals(mapOf("status" to "none"), call("recover", emptyMap()))
    }

    @Test
    fun beginRefusesStaleOrAlteredCandidatesAndFinishKeepsTheJournalPastTheDeadline() = runBlocking {
        val args = candidate("c1")
        // One appended byte makes the bin's SHA-256 differ from the staged digest.
        File(SnapshotStore.snapshotsDir(), "c1.bin").appendText("!")
        assertEquals(mapOf("status" to "rejected", "reason" to "digest mismatch for c1"), start(args))
        // Every accountState call retires the candidates staged before it; a new account their epoch.
        val older = candidate("c2")
        call("accountState", mapOf("accountScope" to "alice"))
        assertTrue((start(older)["reason"] as String).startsWith("stale generation"))
        val otherAccount = candidate("c2")
        call("accountState", mapOf("accountScope" to "bob"))
        assertTrue((start(otherAccount)["reason"] as String).startsWith("stale epoch"))
        // c3 is bound after bob's binding, so its epoch and generation are current.
        val c3 = start(candidate("c3", "bob"))["attemptId"] as String
        // Past the budget the candidate can no longer be proven, so the journal is kept.
        SystemClock.sleep(31_000)
        // Consumed can no longer be proven, so the result is CandidateMissing and the journal is
        // marked indeterminate.
        assertSame(CandidateMissing.INSTANCE, ServiceController.resolveAttemptState(c3, "Consumed"))
        assertTrue((SnapshotStore.readJournal() as OkJson).json.getBoolean("indeterminate"))
    }

    @Test
    fun accountStateRefusesUnknownResidueAndSettlesAnInterruptedAdvance() {
        SnapshotStore.snapshotsDir().mkdirs()
        // An unknown file in the snapshots directory makes accountState refuse to bind.
        File(SnapshotStore.snapshotsDir(), "x.bin").writeText("left over")
        assertEquals("unavailable", call("accountState", mapOf("accountScope" to "alice"))["status"])
        File(SnapshotStore.snapshotsDir(), "x.bin").delete()
        call("accountState", mapOf("accountScope" to "alice"))
        // Marking an epoch advance as pending in the meta makes the next accountState finish it,
        // which moves the epoch to 1.
        SnapshotStore.writeMeta((SnapshotStore.readMeta() as JsonOk).json.put("epochAdvancePending", true))
        assertEquals(1L, call("accountState", mapOf("accountScope" to "alice"))["accountEpoch"])
    }
}
