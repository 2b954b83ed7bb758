/*
 * Checks an auth token against the backend's validate endpoint in the background, giving true when
 * the JSON body reports status 200. The connection is kept in a field so that onPostExecute, which
 * AsyncTask runs on the main thread after doInBackground, can close it. Any failure, from the
 * network to JSON parsing, is logged and falls through to the default return.
 */
package app.network;

import android.os.AsyncTask;

import app.log.Logger;
import app.log.StreamUtils;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl;

import java.net.URL;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class TokenValidityTask extends AsyncTask<String, Void, Boolean> {

    public final Logger log;
    public final String authToken;
    /**
     * Set in doInBackground and read in onPostExecute; it stays null if building the URL or
     * opening the connection fails.
     */
    public HttpsURLConnection connection;

    @Override
    public Boolean doInBackground(final String... args) {
        final String[] params = (String[]) args;

        try {
            connection = (HttpsURLConnection) new URL(PluginStateServiceImpl.getInstance().getMfBaseUrl() + "/admin/auth/validate").openConnection();
            connection.setConnectTimeout(2000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + authToken);
            connection.setRequestMethod("GET");

            // getInputStream throws for error HTTP codes of 400 and up, such as 401, so those
            // responses land in the catch and are not parsed.
            final String json = StreamUtils.readToString(connection.getInputStream());

            final JSONParser parser = new JSONParser();
            final JSONObject response = (JSONObject) parser.parse(json);
            // The decision uses the body's "status" field, not the HTTP code. A missing field
            // throws NullPointerException and a non-numeric one NumberFormatException, and both
            // are caught below. For example, {"status":200} gives true and {"status":"403"} gives
            // false.
            final int statusCode = Integer.parseInt(Objects.requireNonNull(response.get("status")).toString());

            return statusCode == 200;
        } catch (Exception e) {
            log.error("doInBackground() - Http request failed.", e);
        }

        return Boolean.TRUE; // on error the token is treated as valid
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute((Boolean) aBoolean);

        // The null check covers the case where the connection was never assigned.
        if (connection != null) {
            connection.disconnect();
        }
    }

    public TokenValidityTask(String authToken) {
        this.log = Logger.getLogger("TokenValidityTask");
        this.authToken = authToken;
    }
}
