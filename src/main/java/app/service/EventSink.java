/*
 * Main-process callback contract through which the remote reports a leg's terminal results.
 * EventSinkProxy sends its two calls, and asInterface uses a local implementation when one is
 * attached.
 */
package app.service;

import android.os.IInterface;

/**
 * IAttemptAckInterface: the remote reports a leg's terminals to the main process. Code 1 is the
 * prepare terminal (attempt id, outcome ordinal, reason), code 2 the settle terminal (attempt id,
 * committed flag, outcome ordinal, reason).
 */
public interface EventSink extends IInterface {
    String DESCRIPTOR = "com.mivario.clash.service.IAttemptAckInterface";

    void reportAttempt(int outcomeId, String attemptId, String reason, boolean fromSession);

    void reportAttemptFailure(int errorId, String attemptId, String reason);
}
