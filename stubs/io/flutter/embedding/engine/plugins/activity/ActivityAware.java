// Stand-in for the Flutter embedding's ActivityAware (the Flutter engine is the host program and is not rebuilt
// here): only the members that GeofenceServicePlugin implements.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
