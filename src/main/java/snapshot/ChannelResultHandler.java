/*
 * Flutter MethodChannel result that drops success values and turns failures into exceptions thrown
 * on the thread that reports them. error raises a RuntimeException with the code and message;
 * notImplemented raises a NotImplementedError that names the method.
 */
package snapshot;

import io.flutter.plugin.common.MethodChannel;
import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelResultHandler implements MethodChannel.Result {
    public final String method;

    public ChannelResultHandler(String method) {
        this.method = method;
    }

    public void success(Object result) {
    }

    public void error(String errorCode, String errorMessage, Object errorDetails) {
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        throw new RuntimeException("MethodChannel error: " + errorCode + " - " + errorMessage);
    }

    public void notImplemented() {
        throw new NotImplementedError("Method not implemented: ".concat(this.method));
    }
}
