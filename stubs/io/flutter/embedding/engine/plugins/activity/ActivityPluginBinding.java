// Stand-in for the Flutter embedding's ActivityPluginBinding (the Flutter engine is the host program and is not
// rebuilt here): the binding the engine hands an ActivityAware plugin.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * A class here; Flutter's is an interface.
 */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
