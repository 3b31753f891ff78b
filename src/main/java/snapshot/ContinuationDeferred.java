/*
 * Frame for resuming ChannelSender.send. invokeSuspend saves the resumed value, sets label's sign
 * bit to mark a resume, then calls send again with null arguments and this frame.
 */
package snapshot;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import support.ChannelSender;

public final class ContinuationDeferred extends ContinuationImpl {
    public int label;
    public Object result;

    public ContinuationDeferred(Continuation continuation) {
        super(continuation);
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return ChannelSender.send(null, null, this);
    }
}
