/*
 * Frame for resuming ServiceController.dispatchServiceAction. invokeSuspend saves the resumed
 * value, sets label's sign bit to mark a resume, then calls dispatchServiceAction again with this
 * frame. This class never writes the action and lock fields.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.sync.Mutex;

public final class ContinuationPublish extends ContinuationImpl {
    public Function1 action;
    public Mutex lock;
    public final ServiceController owner;
    public int label;
    public Object result;

    public ContinuationPublish(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.dispatchServiceAction(this);
    }
}
