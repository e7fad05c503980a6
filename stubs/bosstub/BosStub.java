/*
 * Stand-in for the Baidu Object Storage (BOS) service, which can't be reached here. It keeps
 * objects in memory and answers the BOS client's path-style requests: PUT, GET and HEAD of
 * /v1/{bucket}/{key} and GET /v1/{bucket}?prefix=... for a listing; the signature is not checked.
 * Run it alone with `java stubs/bosstub/BosStub.java [port]` (default 8765, the app's bos_endpoint).
 */
package bosstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Objects live in two key-sorted maps keyed by "bucket/key", one holding bytes and one the store
 * time, so listings come out in key order. Bucket-only GETs go to list; everything else is stored,
 * fetched or answered with 404.
 */
public class BosStub {

    private static final Map<String, byte[]> objects = new ConcurrentSkipListMap<>();
    private static final Map<String, Long> times = new ConcurrentSkipListMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("BOS stand-in listening on 127.0.0.1:" + port);
    }

    // Starts the stand-in once; a port already served (by an earlier start) is left as it is
    public static synchronized void start(int port) throws IOException {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", BosStub::handle);
            server.start();
        } catch (BindException e) {
            System.out.println("BOS stand-in already running on port " + port);
        }
    }

    private static String date(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v1/", "");
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int slash = path.indexOf('/');
        if (slash < 0 && method.equals("GET")) {
            list(exchange, path);
            return;
        }
        if (method.equals("PUT")) {
            objects.put(path, body);
            times.put(path, System.currentTimeMillis());
            exchange.getResponseHeaders().set("ETag", Integer.toHexString(java.util.Arrays.hashCode(body)));
            reply(exchange, 200, new byte[0]);
            return;
        }
        byte[] data = objects.get(path);
        if (data == null) {
            reply(exchange, 404, method.equals("HEAD") ? null
                    : "{\"code\":\"NoSuchKey\",\"message\":\"The specified key does not exist.\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", date(times.get(path), "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            reply(exchange, 200, data);
        }
    }

    private static void list(HttpExchange exchange, String bucket) throws IOException {
        String prefix = "";
        String query = exchange.getRequestURI().getRawQuery();
        // Only prefix is read from the query. A real BOS listing also honours marker, maxKeys and
        // delimiter and can truncate, while this stub returns every match with isTruncated false.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("prefix=")) {
                prefix = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        StringBuilder json = new StringBuilder("{\"name\":\"" + bucket + "\",\"isTruncated\":false,\"contents\":[");
        String start = bucket + "/" + prefix;
        for (Map.Entry<String, byte[]> entry : objects.entrySet()) {
            if (entry.getKey().startsWith(start)) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"key\":\"").append(entry.getKey().substring(bucket.length() + 1))
                        .append("\",\"lastModified\":\"").append(date(times.get(entry.getKey()), "yyyy-MM-dd'T'HH:mm:ss'Z'"))
                        .append("\",\"size\":").append(entry.getValue().length).append("}");
            }
        }
        reply(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
