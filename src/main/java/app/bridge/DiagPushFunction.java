/*
 * Bound callable that ClashServicePlugin installs as ServiceController.diagnosticSink: each call
 * with a stage name and a detail map is forwarded to Dart as a vpnStartDiag method call on the
 * plugin's channel.
 */
package app.bridge;

import extensions.ExtensionsKt;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class DiagPushFunction extends FunctionReferenceImpl implements Function2 {
    public DiagPushFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object stage, Object detail) {
        // The generic two-argument entry casts to String and Map; arguments of other types throw
        // ClassCastException.
        invoke((String) stage, (Map<String, Object>) detail);
        return Unit.INSTANCE;
    }

    private void invoke(String p0, Map<String, Object> p1) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        Intrinsics.checkNotNullParameter(p1, "p1");
        MethodChannel channel = ((ClashServicePlugin) this.receiver).channel;
        if (channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("flutterMethodChannel");
            throw null;
        }
        // The payload has keys stage, detail and timestamp, where timestamp is
        // System.currentTimeMillis read at the moment of the push.
        ExtensionsKt.invokeMethodOnMainThread(channel, "vpnStartDiag", MapsKt.mapOf(new Pair("stage", p0), new Pair("detail", p1), new Pair("timestamp", Long.valueOf(System.currentTimeMillis()))));
    }
}
