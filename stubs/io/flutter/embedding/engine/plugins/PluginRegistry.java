package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for an engine's plugin registry: plugins added once each, found by class, told of the activity. */
public final class PluginRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private ActivityPluginBinding activity;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public synchronized void add(FlutterPlugin plugin) {
        if (!plugins.containsKey(plugin.getClass())) {
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activity);
            }
        }
    }

    public synchronized FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    /** Attaches the engine's activity (before any plugin is added); added ActivityAware plugins are told. */
    public synchronized void attachToActivity(ActivityPluginBinding activity) {
        // Plugins already added are not told here, unlike Flutter's registry, which calls
        // onAttachedToActivity on every ActivityAware plugin it holds, so the activity must be
        // attached before plugins are added.
        this.activity = activity;
    }

    public synchronized void removeAll() {
        for (FlutterPlugin plugin : plugins.values()) {
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
        activity = null;
    }
}
