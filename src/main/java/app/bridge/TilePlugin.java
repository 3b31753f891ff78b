package app.bridge;

/**
 * Handler for the "com.mivario.clash/tile" channel. It registers itself on attach and unregisters
 * on detach; the channel field exists only for that.
 */
public final class TilePlugin implements s6.c_2, w6.n_2 {
    public w6.p_2 channel;

    @Override
    public final void onAttachedToEngine(s6.b_2 flutterPluginBinding) {
        s7.h_2.e(flutterPluginBinding, "flutterPluginBinding");
        w6.p_2 channelHandle = new w6.p_2(flutterPluginBinding.b, "com.mivario.clash/tile");
        this.channel = channelHandle;
        channelHandle.b(this);
    }

    @Override
    public final void onDetachedFromEngine(s6.b_2 binding) {
        s7.h_2.e(binding, "binding");
        w6.p_2 channelHandle = this.channel;
        if (channelHandle == null) {
            s7.h_2.h("channel");
            throw null;
        }
        channelHandle.b(null);
    }

    @Override
    public final void onMethodCall(w6.m_2 call, w6.o_2 result) {
        // Only the call is checked. Nothing is read from it and result is never used.
        s7.h_2.e(call, "call");
    }
}
