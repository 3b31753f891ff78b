/*
 * Drives LegCoordinator.reduce directly, event by event, and checks each returned Transition's
 * ack, state and effect classes. Effects are not run except in the last test, which runs
 * hand-built ones against the Acks sink. Tests that open a leg cancel the prepareJob it started
 * before they end, so its prepare work does not run on after the test.
 */
package app.service

import android.os.Binder
import com.mivario.clash.service.models.VpnOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LegCoordinator's reducer: one leg at a time, its phases, acks and effects. Effects are only inspected here. */
@RunWith(RobolectricTestRunner::class)
class LegReducerTest {
    /**
     * Records what run effects send to the main process; only the last test reads it.
     */
    private val sink = RemoteServiceTest.Acks()
    /**
     * The most recently opened leg, kept so a test can cancel its prepare job.
     */
    private var current: Leg? = null

    @Before
    @After
    fun reset() {
        for (name in listOf("state", "leg")) {
            // state and leg are private static fields, so they are reset by reflection with a null
            // receiver, before and after every test.
            LegCoordinator::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    private fun reduce(event: LegEvent, created: Leg? = null) =
        synchronized(LegCoordinator.lock) { LegCoordinator.reduce(event, created, "test") }.transition

    private fun open(id: String): Transition {
        current = Leg(id, VpnOptions(false), Binder(), sink)
        // A ready dispatch that carries its own new leg; it opens only if no other leg is open.
        return reduce(DispatchReady(id, true), current)
    }

    /**
     * Effects are compared by class name only; their fields are checked separately where it
     * matters.
     */
    private fun effects(t: Transition) = t.effects.map { it.javaClass.simpleName }

    private fun committing(id: String) {
        open(id)
        reduce(PrepareSucceeded(id))
        // Leaves the leg in SettlingCommit, the starting point for the commit-outcome and latching
        // tests.
        assertEquals(Ack.Accepted, reduce(CommitRequest(id)).ack)
    }

    @Test
    fun oneLegAtATimeAnswersBusyStaleAndNotReady() {
        // A dispatch whose flag is false gets Failed and opens nothing, since a is accepted right
        // after.
        assertEquals(Ack.Failed, reduce(DispatchReady("x", false), Leg("x", VpnOptions(false), Binder(), sink)).ack)
        val opened = open("a")
        assertEquals(Ack.Accepted, opened.ack)
        assertEquals(LegPhase.Preparing, opened.state!!.phase)
        assertEquals(listOf("StartPrepare", "LegOpened"), effects(opened))

        // A second leg while a is open gets Busy, and the state still belongs to a.
        val busy = reduce(DispatchReady("b", true), Leg("b", VpnOptions(true), Binder(), sink))
        assertEquals(Ack.Busy, busy.ack)
        assertEquals("a", busy.state!!.legId)
        // Requests naming a leg other than the current one are Stale, and a prepare result for it
        // gets no ack at all.
        assertEquals(Ack.Stale, reduce(CommitRequest("b")).ack)
        assertEquals(Ack.Stale, reduce(AbortRequest("b")).ack)
        assertNull(reduce(PrepareSucceeded("b")).ack)

        // A commit before prepare has succeeded gets NotReady.
        assertEquals(Ack.NotReady, reduce(CommitRequest("a")).ack)
        val ready = reduce(PrepareSucceeded("a"))
        assertEquals(LegPhase.Ready, ready.state!!.phase)
        assertEquals(LegResult.Success, (ready.effects.single() as PrepareReply).code)
        val commit = reduce(CommitRequest("a"))
        assertEquals(LegPhase.SettlingCommit, commit.state!!.phase)
        assertEquals(listOf("CommitAccepted"), effects(commit))
        // Once commit settling has begun, a repeated commit gets AlreadyTerminal.
        assertEquals(Ack.AlreadyTerminal, reduce(CommitRequest("a")).ack)
        current?.prepareJob?.cancel()
    }

    @Test
    fun failedPrepareRepliesAndAborts() {
        open("f")
        // A failed prepare first replies with its code, then moves to SettlingAbort and starts the
        // abort.
        val failed = reduce(PrepareFailed("f", LegResult.Indeterminate))
        assertEquals(LegPhase.SettlingAbort, failed.state!!.phase)
        assertEquals(LegResult.Indeterminate, (failed.effects[0] as PrepareReply).code)
        assertEquals(listOf("EventKind", "StartAbort"), effects(failed))
        current?.prepareJob?.cancel()
    }

    @Test
    fun abortDuringCommitIsLatchedAndAnUnprovenAbortIsRetried() {
        committing("c")
        // An abort during commit settling is accepted but only latched; the phase stays
        // SettlingCommit until the commit outcome arrives.
        val latched = reduce(AbortRequest("c"))
        assertEquals(Ack.Accepted, latched.ack)
        assertTrue(latched.state!!.abortRequested)
        assertEquals(LegPhase.SettlingCommit, latched.state!!.phase)
        // The commit succeeds, but the latched abort wins.
        val outcome = reduce(CommitOutcome("c", true))
        assertEquals(LegPhase.SettlingAbort, outcome.state!!.phase)
        assertEquals(listOf("StartAbort"), effects(outcome))

        // An abort outcome of false keeps the leg in SettlingAbort and asks for a retry; requests
        // meanwhile get AlreadyTerminal.
        val unproven = reduce(AbortOutcome("c", false))
        assertEquals(LegPhase.SettlingAbort, unproven.state!!.phase)
        assertEquals(listOf("RetryAbort"), effects(unproven))
        assertEquals(Ack.AlreadyTerminal, reduce(AbortRequest("c")).ack)

        // A proven abort clears the state, unlinks and releases the binding and records Settled
        // with flag false and kind Success, and the slot is free again for d.
        val proven = reduce(AbortOutcome("c", true))
        assertNull(proven.state)
        assertEquals(listOf("UnlinkDeath", "ReleaseBinding", "EventRecord"), effects(proven))
        val settled = proven.effects[2] as Settled
        assertEquals(false, settled.flag)
        assertEquals(LegResult.Success, settled.kind)
        assertEquals(Ack.Accepted, open("d").ack)
        current?.prepareJob?.cancel()
    }

    @Test
    fun unlinkAbortsOpenLegsAndForgetsCommittedOnes() {
        open("u")
        // Unlinking a leg that is still preparing starts an abort.
        val unlinked = reduce(UnlinkEvent("u"))
        assertEquals(LegPhase.SettlingAbort, unlinked.state!!.phase)
        current?.prepareJob?.cancel()
        reduce(AbortOutcome("u", true))

        committing("v")
        // Unlinking during commit settling latches an abort, as an AbortRequest does.
        val latched = reduce(UnlinkEvent("v"))
        assertTrue(latched.state!!.abortRequested)
        reduce(CommitOutcome("v", false))
        reduce(AbortOutcome("v", true))

        committing("w")
        // A successful commit with nothing latched reaches Committed and stamps
        // ParamsHolder.commitTime.
        val committed = reduce(CommitOutcome("w", true))
        assertEquals(LegPhase.Committed, committed.state!!.phase)
        assertEquals(listOf("MarkCommitTime", "EventRecord"), effects(committed))
        assertTrue(ParamsHolder.commitTime > 0)
        // Unlinking a committed leg only drops its death link and forgets it; no abort starts.
        val forgotten = reduce(UnlinkEvent("w"))
        assertNull(forgotten.state)
        assertEquals(listOf("UnlinkDeath"), effects(forgotten))

        committing("z")
        reduce(CommitOutcome("z", true))
        // Aborting a committed leg clears commitTime to 0 before starting the abort.
        val stopped = reduce(AbortRequest("z"))
        assertEquals(listOf("ClearCommitTime", "StartAbort"), effects(stopped))
        assertEquals(0L, ParamsHolder.commitTime)
        current?.prepareJob?.cancel()
    }

    @Test
    fun repliesReachTheMainProcessAsCodesOneAndTwo() {
        val leg = Leg("r", VpnOptions(false), Binder(), sink)
        // Effects run outside the reducer: PrepareReply reaches the sink as reportAttemptFailure
        // and Settled as reportAttempt, each with the leg id and the given reason.
        runtime.ReduceResult(Transition(null, null, listOf(PrepareReply(LegResult.Error))), leg, "prepare-failed: x").runEffects()
        runtime.ReduceResult(Transition(null, null, listOf(Settled(true, LegResult.Success))), leg, "committed").runEffects()
        assertEquals(listOf("prepare r Error prepare-failed: x", "settle r true Success committed"), sink.seen)
    }
}
