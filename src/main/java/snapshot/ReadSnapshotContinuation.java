/*
 * Frame for resuming the static ServiceController.runStartAttempt: it keeps an Attempt, an Object,
 * a Mutex, a long and a boolean across suspension, sets label's sign bit on each resume, and
 * passes null as the value argument.
 */
package snapshot;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class ReadSnapshotContinuation extends ContinuationImpl {
    public Attempt L$0;
    public Object L$1;
    public Mutex L$2;
    public long J$0;
    public boolean Z$0;
    public Object result;
    public int label;

    public ReadSnapshotContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // reads the controller singleton before the static call
        ServiceController controller = ServiceController.INSTANCE;
        return ServiceController.runStartAttempt(null, this);
    }
}
