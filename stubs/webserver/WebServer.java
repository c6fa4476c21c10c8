// Stand-in for the app's web server, on this machine: only the video requests that the app sends.
package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {

    public static final int DEFAULT_PORT = 8765;

    /** Video records by id, pre-created or made by an upload to a page's path; uploads' fields go in. */
    public static final Map<String, Map<String, String>> records = new ConcurrentHashMap<>();

    private static final AtomicInteger _lastId = new AtomicInteger();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", WebServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        System.out.println("Sunucu: " + request + " (oturum çerezi " + (cookie != null ? "var)" : "yok)"));

        Matcher preCreate = Pattern.compile("POST /sube/([^/]+)/yvideo/new\\?preCreate=true").matcher(request);
        Matcher rollback = Pattern.compile("DELETE /sube/hdof/yvideo/([^/]+)/\\?rollback=true").matcher(request);
        int code = 200;
        String reply = "{}";
        if (preCreate.matches()) {
            String id = String.valueOf(_lastId.incrementAndGet());
            records.put(id, new ConcurrentHashMap<>(Map.of("subeId", preCreate.group(1))));
            reply = "{\"Data\":{\"videoId\":\"" + id + "\",\"editLink\":\"/sube/" + preCreate.group(1) + "/yvideo/" + id + "/edit\"}}";
        } else if (rollback.matches()) {
            code = records.remove(rollback.group(1)) == null ? 404 : 200;
        } else if (request.startsWith("POST /sube/") && type.startsWith("multipart/form-data; boundary=")) {
            Map<String, String> upload = parseMultipart(exchange.getRequestBody().readAllBytes(), type.substring(30));
            upload.put("path", exchange.getRequestURI().getPath());
            upload.put("Cookie", String.valueOf(cookie));
            String id = upload.get("preCreatedVideoId");
            Map<String, String> record = id != null ? records.get(id)
                    : records.computeIfAbsent(String.valueOf(_lastId.incrementAndGet()), key -> new ConcurrentHashMap<>());
            if (record == null) {
                code = 404;
            } else {
                record.putAll(upload);
            }
        } else {
            code = 404;
        }
        System.out.println("Sunucu: " + code + " " + reply + " kayıtlar: " + records);

        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A file field gives the path where its content was stored. */
    private static Map<String, String> parseMultipart(byte[] body, String boundary) throws IOException {
        Map<String, String> fields = new ConcurrentHashMap<>();
        // ISO-8859-1 keeps each byte as one char, so the file bytes come back unchanged.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            int start = part.indexOf("\r\n\r\n") + 4;
            if (start > 3 && name.find()) {
                byte[] content = part.substring(start, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String value = new String(content, StandardCharsets.UTF_8);
                if (name.group(3) != null) {
                    value = Files.write(File.createTempFile("upload", "_" + name.group(3)).toPath(), content).toString();
                }
                fields.put(name.group(1), value);
            }
        }
        return fields;
    }
}
