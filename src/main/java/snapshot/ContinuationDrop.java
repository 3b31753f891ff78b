/*
 * Frame for resuming ServiceController.syncFirstStart. invokeSuspend saves the resumed value in
 * value, sets step's sign bit to mark a resume, then calls syncFirstStart again with this frame.
 * This class never writes mutex or savedInt.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class ContinuationDrop extends ContinuationImpl {
    public Mutex mutex;
    public final ServiceController owner;
    public int step;
    public int savedInt;
    public Object value;

    public ContinuationDrop(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.step |= Integer.MIN_VALUE;
        return this.owner.syncFirstStart(this);
    }
}
