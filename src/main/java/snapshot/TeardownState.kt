package snapshot

/** What a stop plans under the lock. */
abstract class TeardownState

/** Nothing to stop or to wait for. */
object NoStop : TeardownState()
