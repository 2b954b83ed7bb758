package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.NotificationContents;
import com.prireren.geofence_service.GeofenceServicePlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

/**
 * The example host app: plays, under Robolectric, an app that uses the three parts through their public APIs and
 * prints what comes back. It asserts nothing; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        mibeFen();
        flutter();
    }

    /**
     * MibeFen: a token of the three-part form that the check reads, here one that ran out an hour ago; no valid token
     * exists, so the licence check refuses it.
     */
    private void mibeFen() {
        Application app = RuntimeEnvironment.getApplication();
        String payload = "{\"os\":\"ANDROID\",\"exp\":" + (System.currentTimeMillis() / 1000 - 3600)
                + ",\"package\":\"" + app.getPackageName() + "\"}";
        String token = b64("{\"alg\":\"HS256\"}") + "." + b64(payload) + "." + b64("signature");
        MibeFenPlugin.init(app, token);
        MibeFenPlugin.registerListeners(
                error -> System.out.println("MibeFen error callback: " + error),
                event -> System.out.println("MibeFen event callback: " + event),
                state -> System.out.println("MibeFen state callback: " + state));
        MibeFenTicket ticket = new MibeFenTicket.Builder().build("4711", new java.util.ArrayList<>(List.of("12")));
        Optional<String> session = MibeFenPlugin.startMibeFen(ticket, new NotificationContents(), false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MibeFen startMibeFen session: " + session);
        MibeFenPlugin.stopMibeFen();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MibeFen state after stopMibeFen: " + MibeFenPlugin.getMibeFenState());
    }

    /** Flutter: the engine attaches the geofence plugin to itself and to its activity, then detaches it. */
    private void flutter() {
        GeofenceServicePlugin plugin = new GeofenceServicePlugin();
        FlutterPlugin.FlutterPluginBinding engine =
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        System.out.println("Geofence plugin attached to the engine and to " + activity.getClass().getSimpleName());
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(engine);
        System.out.println("Geofence plugin detached");
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
