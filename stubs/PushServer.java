/*
 * Stand-in for the two servers the library talks to, which can't be had here: the push server
 * (http://notify.example/PushService/: psgeturl.php, psregistrarv2.php, psgetpush.php) and
 * Google Analytics (http://www.google-analytics.com/collect). It is reached as the JVM's HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so the library's URLs stay as written.
 *
 *   java stubs/PushServer.java PORT PUSHES_FILE
 *
 * PUSHES_FILE is a JSON array of push objects (the keys PSReceiver reads), read again at each poll.
 * The registration secret is the system property ps.secret, by default the library's own.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class PushServer {
    static final String BASE = "http://notify.example/PushService/";
    static final String SECRET = System.getProperty("ps.secret", "YOUR_SECRET_KEY");
    static final Set<String> registered = ConcurrentHashMap.newKeySet();
    static Path pushesFile;

    public static void main(String[] args) throws IOException {
        pushesFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/PushService/psgeturl.php", exchange -> answer(exchange, 200, BASE + "\n"));
        server.createContext("/PushService/psregistrarv2.php", PushServer::register);
        server.createContext("/PushService/psgetpush.php", PushServer::pushes);
        // Every hit gets 200 with an empty body; Google Analytics' collect endpoint also answers
        // 200 to any hit, but sends a small GIF image as the body.
        server.createContext("/collect", exchange -> {
            System.out.println("analytics hit: " + query(exchange));
            answer(exchange, 200, "");
        });
        server.start();
        System.out.println("push server and analytics stand-in on 127.0.0.1:" + args[0] + ", pushes from " + pushesFile);
    }

    static void register(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String expected = md5(q.get("packagename") + q.get("psuid") + q.get("date") + q.get("timeoffset") + SECRET);
        if (!expected.equals(q.get("hash"))) {
            System.out.println("registration refused, wrong hash: " + q);
            answer(exchange, 403, "wrong hash");
            return;
        }
        boolean added = registered.add(q.get("packagename") + " " + q.get("psuid"));
        System.out.println((added ? "registered: " : "registered again: ") + q);
        answer(exchange, 200, "ok");
    }

    static void pushes(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        Pattern gamepackage = Pattern.compile("\"gamepackage\"\\s*:\\s*\"" + Pattern.quote(q.get("packagename")) + "\"");
        List<String> found = new ArrayList<>();
        for (String push : objects(Files.readString(pushesFile))) {
            if (gamepackage.matcher(push).find()) found.add(push);
        }
        System.out.println("poll from " + q.get("packagename") + " (psuid " + q.get("psuid") + "): " + found.size() + " pushes");
        answer(exchange, 200, "[" + String.join(",", found) + "]");
    }

    // the top-level objects of a JSON array, as text
    static List<String> objects(String json) {
        List<String> objects = new ArrayList<>();
        int depth = 0, start = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{' && depth++ == 0) start = i;
            else if (c == '}' && --depth == 0) objects.add(json.substring(start, i + 1));
        }
        return objects;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
