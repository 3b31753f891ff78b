/*
 * Frame for resuming ServiceController.launchService. invokeSuspend saves the resumed value, sets
 * step's sign bit to mark a resume, then calls launchService again with this frame. This class
 * never writes mutex or savedInt.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class ContinuationRetain extends ContinuationImpl {
    public Mutex mutex;
    public int savedInt;
    public Object result;
    public final ServiceController owner;
    public int step;

    public ContinuationRetain(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.step |= Integer.MIN_VALUE;
        return this.owner.launchService(this);
    }
}
