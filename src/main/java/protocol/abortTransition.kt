/*
 * Builds the transition that aborts a leg, keeping the caller's ack and effects.
 */
package protocol

import app.service.Ack
import app.service.ClearCommitTime
import app.service.LegEffect
import app.service.LegPhase
import app.service.LegState
import app.service.StartAbort
import app.service.Transition

/** Moves the leg to SettlingAbort and starts the abort; a committed leg also clears its commit time. */
fun abortTransition(s: LegState, ack: Ack? = null, effects: List<LegEffect> = emptyList()): Transition {
    val clear = if (s.phase == LegPhase.Committed) listOf(ClearCommitTime) else emptyList()
    // Effects come in this order: the caller's, then ClearCommitTime if the leg is committed, then
    // StartAbort last. For example, a committed leg given [X] yields [X, ClearCommitTime,
    // StartAbort].
    return Transition(s.copy(phase = LegPhase.SettlingAbort), ack, effects + clear + StartAbort)
}
