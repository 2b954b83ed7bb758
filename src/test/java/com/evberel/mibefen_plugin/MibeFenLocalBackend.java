/*
 * Serves HTTPS on a loopback port and answers each request from a table of path prefixes that
 * tests fill with answer(). Every request is also queued so a test can take it later with
 * request(). Building the server comes first because restartPlugin() points the plugin at
 * url(BASE). The TLS setup replaces the JVM-wide default socket factory, so the plugin's own
 * HttpsURLConnection calls reach this server without further setup. The server thread and the test
 * thread share the received list, the answers map and errors, so all three are concurrent
 * collections. close() stops the server and drops every singleton so the next test starts empty.
 */
package com.evberel.mibefen_plugin;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.service.impl.DataLoggerServiceImpl;
import com.evberel.mibefen_plugin.service.impl.PersistenceServiceImpl;
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl;
import com.evberel.mibefen_plugin.service.impl.SystemCheckServiceImpl;
import com.evberel.mibefen_plugin.service.impl.TicketServiceImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import mibefen.MibeFenPluginImpl;

import okhttp3.tls.HeldCertificate;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The plugin's backend and a ticket server on a local HTTPS port (certificate from okhttp-tls,
 * trusted through HttpsURLConnection's default socket factory), answering by path prefix, 404
 * otherwise; and the plugin's singletons made anew, as after a restart. The plugin is initialised
 * with a token the licence check refuses: tests call the classes behind the check.
 */
final class MibeFenLocalBackend {
    static final String TOKEN = "local-test-token";
    /**
     * Appended to root to form the plugin's base URL, so plugin traffic arrives under this prefix;
     * tests answer it as BASE plus a sub-path.
     */
    static final String BASE = "/mf";

    /** A request as the server received it. */
    static final class Received {
        final String path;
        final Map<String, List<String>> headers;
        final String body;

        /**
         * The body is read while the handler runs, before the response is sent, so it stays
         * available after the exchange ends; path is the raw request URI, query included.
         */
        Received(HttpExchange exchange) throws java.io.IOException {
            path = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /**
         * Returns only the first value and throws NullPointerException when the header is absent;
         * the server's Headers map compares keys case-insensitively.
         */
        String header(String name) {
            return headers.get(name).get(0);
        }
    }

    /**
     * The error listener set in restartPlugin() appends here on whatever thread the plugin reports
     * on; copy-on-write lets a test read or clear the list while callbacks add to it.
     */
    final List<MibeFenError> errors = new CopyOnWriteArrayList<>();
    /**
     * The server thread appends to this list and request() removes from it on the test thread.
     */
    private final List<Received> received = new CopyOnWriteArrayList<>();
    /**
     * Maps a path prefix to {status code, body bytes}; entries persist across restartPlugin() and
     * are replaced only by another answer() for the same prefix.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final String root;

    MibeFenLocalBackend() throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().commonName("localhost").build();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store; entries cannot be set before this.
        keys.load(null, null);
        // The empty key password must match the one given to keyManagers.init below, or key
        // retrieval fails.
        keys.setKeyEntry("localhost", localhost.keyPair().getPrivate(), new char[0], new Certificate[] {localhost.certificate()});
        // The same certificate, stored as a trusted entry, lets the trust managers built from this
        // store accept the server's own certificate.
        keys.setCertificateEntry("trusted", localhost.certificate());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, new char[0]);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Every HttpsURLConnection opened later in this process, including the plugin's, uses this
        // factory and so trusts the local certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system pick a free port, and backlog 0 selects the default; binding to
        // loopback keeps the server local.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A single root context sends every path to this handler.
        server.createContext("/", exchange -> {
            Received request = new Received(exchange);
            received.add(request);
            Object[] answer = {404, new byte[0]};
            // If several prefixes match, the last one met in the map's iteration order wins, so
            // overlapping prefixes give no fixed choice.
            for (Map.Entry<String, Object[]> entry : answers.entrySet()) {
                if (request.path.startsWith(entry.getKey())) answer = entry.getValue();
            }
            byte[] body = (byte[]) answer[1];
            // A length of -1 means no body follows, while 0 would mean chunked output;
            // answer(path, 200, "") therefore sends a 200 with no content.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is read after binding because port 0 was requested.
        root = "https://localhost:" + server.getAddress().getPort();
        // This runs last because restartPlugin() needs root through url(BASE).
        restartPlugin();
    }

    String url(String path) {
        return root + path;
    }

    void answer(String path, int code, String body) {
        answer(path, code, body.getBytes(StandardCharsets.UTF_8));
    }

    void answer(String path, int code, byte[] body) {
        answers.put(path, new Object[] {code, body});
    }

    /** The first request not yet taken on a path, waiting up to the given seconds; else null. */
    Received request(String path, int seconds) throws InterruptedException {
        // The multiplication uses a long so large values cannot overflow int; with 8 seconds the
        // deadline is now plus 8000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // do-while scans at least once, even when seconds is 0.
        do {
            for (Received request : received) {
                // The loop walks a snapshot of the list; remove() returns false if another caller
                // took the same request first, and the scan then goes on.
                if (request.path.startsWith(path) && received.remove(request)) return request;
            }
            // Polls every 20 ms, so an 8-second wait makes up to about 400 scans.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Makes the services anew, as a new process would (files stay), and points them here. */
    void restartPlugin() throws Exception {
        // Singletons are cleared first so init() creates new service objects instead of returning
        // the ones from before.
        clearSingletons();
        MibeFenPlugin.init(RuntimeEnvironment.getApplication(), TOKEN);
        // Only errors are kept; event and state callbacks are discarded.
        MibeFenPlugin.registerListeners(errors::add, event -> { }, state -> { });
        // Runs after init() so this base URL replaces whatever init set.
        PluginStateServiceImpl.getInstance().setMfBaseUrl(url(BASE));
    }

    void stop() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    void close() throws Exception {
        stop();
        clearSingletons();
    }

    private static void clearSingletons() throws Exception {
        // a data logger keeps its 5 s uploads running after it is dropped: empty its queues
        Field logger = DataLoggerServiceImpl.class.getDeclaredField("instance");
        logger.setAccessible(true);
        // The queues are reached through the instance, so they are emptied before the instance
        // field is cleared below; afterwards they could no longer be reached.
        if (logger.get(null) != null) {
            for (String queue : new String[] {"logDtoQueue", "errorDtoQueue"}) {
                Field field = DataLoggerServiceImpl.class.getDeclaredField(queue);
                field.setAccessible(true);
                ((List<?>) field.get(logger.get(null))).clear();
            }
        }
        clear(PluginStateServiceImpl.class, "instance");
        clear(PersistenceServiceImpl.class, "instance");
        clear(SystemCheckServiceImpl.class, "instance");
        clear(DataLoggerServiceImpl.class, "instance");
        clear(TicketServiceImpl.class, "instance");
        clear(MibeFenPluginImpl.class, "instance");
        clear(MibeFenPlugin.class, "initData");
        clear(MibeFenPlugin.class, "internalPlugin");
    }

    /**
     * Works only on static fields; setAccessible allows private ones, and the value is set to
     * null.
     */
    static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
