// Stand-in for the Flutter embedding's FlutterPlugin (the Flutter engine is the host program and is not rebuilt
// here): only the members that GeofenceServicePlugin implements.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What the engine hands a plugin when it attaches it. */
    class FlutterPluginBinding {
        private final Context applicationContext;

        /**
         * Only a context; Flutter's binding also takes the engine.
         */
        public FlutterPluginBinding(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }
    }
}
