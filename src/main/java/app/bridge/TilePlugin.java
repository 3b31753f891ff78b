/*
 * Binds a method channel on attach and releases it on detach; incoming calls reach onMethodCall,
 * which does nothing beyond checking its call argument.
 */
package app.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Handler for the "com.mivario.clash/tile" channel. It registers itself on attach and unregisters
 * on detach; the channel field exists only for that.
 */
public final class TilePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public MethodChannel channel;

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        // Each attach creates a fresh channel, which replaces the previous field value.
        MethodChannel channelHandle = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.mivario.clash/tile");
        this.channel = channelHandle;
        // The handler is set only after the channel is stored, so once attach has run, detach can
        // always find it.
        channelHandle.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        MethodChannel channelHandle = this.channel;
        if (channelHandle == null) {
            // Detaching before any attach throws UninitializedPropertyAccessException naming
            // channel.
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
        channelHandle.setMethodCallHandler(null);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
    }
}
