/*
 * Frame for resuming ChannelSender.read. invokeSuspend saves the resumed value, sets label's sign
 * bit to mark a resume, then calls read again with null arguments and this frame. This class never
 * writes the file field.
 */
package snapshot;

import java.io.File;
import java.io.IOException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import support.ChannelSender;

public final class ContinuationFileRead extends ContinuationImpl {
    public File file;
    public int label;
    public Object result;

    public ContinuationFileRead(Continuation continuation) {
        super(continuation);
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return ChannelSender.read(null, null, this);
    }
}
