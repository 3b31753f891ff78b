package app.bridge;

import g4.c8_2;

import java.util.Map;

/**
 * A bound reference to pushStartDiag on a ClashServicePlugin, taking two arguments. It is
 * installed as ServiceController.diagnosticSink.
 */
public final class DiagPushFunction extends s7.g_2 implements r7.p_2 {
    public DiagPushFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags, extraFlags);
    }

    @Override
    public final Object k(Object stage, Object detail) {
        invoke((String) stage, (Map<String, Object>) detail);
        return e7.k.a;
    }

    private void invoke(String p0, Map<String, Object> p1) {
        s7.h_2.e(p0, "p0");
        s7.h_2.e(p1, "p1");
        w6.p_2 channel = ((ClashServicePlugin) this.b).channel;
        if (channel == null) {
            s7.h_2.h("flutterMethodChannel");
            throw null;
        }
        // Each diagnostic goes to Flutter as "vpnStartDiag" with stage, detail and a millisecond
        // timestamp. The timestamp is taken when it is forwarded.
        c8_2.c(channel, "vpnStartDiag", f7.v_2.c(new e7.e_2("stage", p0), new e7.e_2("detail", p1), new e7.e_2("timestamp", Long.valueOf(System.currentTimeMillis()))));
    }
}
