/*
 * Pairs an attempt with a mutable send state that starts as Need.
 */
package attempts

import snapshot.Attempt
import snapshot.SendState

/** A dispatched attempt whose abort still has to reach the remote side. */
class PendingAbort(val attempt: Attempt) {
    var state: SendState = SendState.Need
}
