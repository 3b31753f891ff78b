package io.flutter.embedding.engine.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for an engine's plugin registry: plugins added once each, found by class. */
public final class PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public synchronized void add(FlutterPlugin plugin) {
        if (!plugins.containsKey(plugin.getClass())) {
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
        }
    }

    public synchronized FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    public synchronized void removeAll() {
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
