package io.flutter.embedding.engine.plugins.activity;

/** Stand-in for Flutter's ActivityAware: a plugin told when the engine's activity comes and goes. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    /**
     * Flutter's interface also has the config-change detach and reattach callbacks, which this one
     * lacks.
     */
    void onDetachedFromActivity();
}
