/*
 * Answers the library's HTTP calls in the tests from a loopback HttpServer set as the JVM's HTTP
 * proxy. The absolute URLs the library builds thus arrive unchanged, and answers are picked by URL
 * path. reset must run before each test: it starts the server once per JVM, points the proxy
 * properties at it, forgets earlier requests and installs default answers. requested and await let
 * tests check which requests came, running the main looper while they wait.
 */
package com.velvelia.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/** The push server and analytics for the tests: a local HTTP server reached as the JVM's proxy, answering by path. */
class LocalServer {
    /**
     * Full request URIs in arrival order; the server thread writes them, so every access locks the
     * list.
     */
    static final List<String> requests = new ArrayList<>();
    /**
     * Body per exact path; a path with no entry gets an empty 404.
     */
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    private static HttpServer server;

    static void reset() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, read back later from getAddress.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                synchronized (requests) { requests.add(exchange.getRequestURI().toString()); }
                String answer = answers.get(path);
                byte[] body = (answer == null ? "" : answer).getBytes("UTF-8");
                // Length -1 tells HttpServer there is no body; otherwise the exact byte count is
                // sent.
                exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        synchronized (requests) { requests.clear(); }
        answers.clear();
        // Default base-URL answer, which a test may replace with answers.put after reset.
        answers.put("/PushService/psgeturl.php", "http://notify.example/PushService/\n");
        answers.put("/PushService/psregistrarv2.php", "ok");
        // Analytics hits get 200 with no body.
        answers.put("/collect", "");
    }

    /** The requests so far whose URL contains part. */
    static List<String> requested(String part) {
        List<String> found = new ArrayList<>();
        synchronized (requests) { for (String r : requests) if (r.contains(part)) found.add(r); }
        return found;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        // Reached after 200 tries 50 ms apart, about 10 s plus idling time.
        throw new AssertionError("timed out");
    }
}
