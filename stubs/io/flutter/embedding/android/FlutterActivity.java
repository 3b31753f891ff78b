package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * Stand-in for Flutter's activity: it creates an engine, lets the subclass configure it, and
 * destroys it with the activity; it attaches itself to the engine's plugins and hands them its
 * activity and permission results. It shows no Flutter UI.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private ActivityPluginBinding activityBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each create makes a new engine, with no cached-engine option, and no Dart entrypoint is
        // run; Flutter's activity can reuse a cached engine and starts Dart.
        flutterEngine = new FlutterEngine(this);
        activityBinding = new ActivityPluginBinding(this);
        flutterEngine.getPlugins().attachToActivity(activityBinding);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!activityBinding.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }
}
