/*
 * Stand-in for the forum server: serves forum/book.php as the client expects it, keeping the
 * posts of each theme in memory. Run: java stubs/ForumServer.java [port] (8080 by default).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ForumServer {

    private static final Map<String, List<String[]>> themes = new HashMap<>();

    /**
     * Starts the server on the given port.
     */
    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/forum/book.php", ForumServer::answer);
        server.start();
        System.out.println("Forum server on port " + port);
    }

    /**
     * Stores the request's message, then answers the theme's first post and the newer posts.
     */
    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String theme = query.getOrDefault("theme", "");
        StringBuilder out = new StringBuilder();
        if (!theme.matches("[0-9]+")) {
            out.append("---error---\nUnknown theme: ").append(theme).append('\n');
        } else {
            long now = System.currentTimeMillis() / 1000;
            List<String[]> posts;
            synchronized (themes) {
                posts = new ArrayList<>(themes.computeIfAbsent(theme, t -> new ArrayList<>()));
                String msg = query.getOrDefault("msg", "");
                if (!msg.isEmpty()) {
                    String[] post = { query.getOrDefault("name", ""), "" + now, msg };
                    themes.get(theme).add(post);
                    posts.add(post);
                }
            }
            if ("0".equals(query.getOrDefault("first", "0")) && !posts.isEmpty()) {
                out.append("---first---\n").append(encode(posts.get(0)[0])).append('\n')
                        .append(encode(posts.get(0)[2])).append("\n1\n-\n");
            }
            long last = Long.parseLong(query.getOrDefault("last", "0"));
            int count = Integer.parseInt(query.getOrDefault("count", "50"));
            int from = posts.size();
            while ((from > 0) && (Long.parseLong(posts.get(from - 1)[1]) > last) && (posts.size() - from < count)) {
                from--;
            }
            out.append("---start---\n").append(posts.size()).append('\n').append(now).append('\n')
                    .append(posts.size() - from).append('\n');
            long previous = 0;
            for (int i = from; i < posts.size(); i++) {
                long time = Long.parseLong(posts.get(i)[1]);
                out.append(encode(posts.get(i)[0])).append('\n').append(time - previous).append('\n')
                        .append(encode(posts.get(i)[2])).append('\n').append(i + 1).append('\n');
                previous = time;
            }
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    /**
     * URL-encodes the UTF-8 bytes of a string.
     */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
