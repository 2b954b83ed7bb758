/*
 * Asks the backend, on a background thread, whether this device's model and manufacturer are
 * supported, and hands a Boolean to the AsyncTask result. The request goes to the plugin state
 * service's base URL with the bearer token given to the constructor. Only the HTTP status code
 * decides the answer, and the response body is never read.
 */
package app.network;

import android.os.AsyncTask;
import android.os.Build;

import app.log.Logger;

import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class PhoneSupportedTask extends AsyncTask<String, Void, Boolean> {

    public final Logger log;
    public final String authToken;

    @Override
    public Boolean doInBackground(final String... args) {
        try {
            // Build.MODEL and Build.MANUFACTURER are URL-encoded as UTF-8, so a name with spaces
            // or symbols, such as "Pixel 7" becoming "Pixel+7", cannot break the query string.
            final URL url = new URL(PluginStateServiceImpl.getInstance().getMfBaseUrl() + "/data/v2/is_supported?model=" + URLEncoder.encode(Build.MODEL, StandardCharsets.UTF_8.name()) + "&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, StandardCharsets.UTF_8.name()));
            final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
            urlConnection.connect();

            // Any status other than 200, such as 404 or 401, gives false; only an IOException,
            // which getResponseCode can also throw, reaches the fallback below.
            final boolean supported = urlConnection.getResponseCode() == 200;
            urlConnection.disconnect();
            return supported;
        } catch (IOException e) {
            e.printStackTrace();
            log.error("doInBackground() - Http request failed.", e);
        }

        return Boolean.TRUE; // on error the phone is treated as supported
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    public PhoneSupportedTask(String authToken) {
        this.log = Logger.getLogger("IsPhoneSupportedTask");
        this.authToken = authToken;
    }
}
