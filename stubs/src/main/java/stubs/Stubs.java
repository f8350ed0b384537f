/*
 * Starts one JDK HttpServer per port, each with a single context, and wraps every handler so that
 * a RuntimeException is printed and answered as HTTP 500, with the exception text in a JSON
 * message. The poller and alert handlers report their outcome inside the JSON body, as code 404 or
 * status "400", while the HTTP status stays 200. Form fields are URL-decoded from the query string
 * or the request body, and a repeated key keeps its last value.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the three servers the library talks to, for a local run only (not the real servers):
 * <ul>
 * <li>Atlas publish, POST /api/v1/publish: decodes the Smile (or JSON) body and prints each metric;</li>
 * <li>poller, GET /api/app/alertconfig?appName=...: answers that app's alert config from a JSON file,
 * read afresh on each request, or a non-200 code for an app the file doesn't hold;</li>
 * <li>alert server, POST /alert/mul: prints the alert form and answers {"status","message"}.</li>
 * </ul>
 * Usage: Stubs atlasPort pollerPort alertPort configFile. Listens on the loopback address only.
 */
public class Stubs {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ObjectMapper SMILE = new ObjectMapper(new SmileFactory());

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: Stubs atlasPort pollerPort alertPort configFile");
            System.exit(2);
        }
        File configFile = new File(args[3]);
        start(Integer.parseInt(args[0]), "/api/v1/publish", Stubs::publish);
        start(Integer.parseInt(args[1]), "/api/app/alertconfig", exchange -> alertConfig(exchange, configFile));
        start(Integer.parseInt(args[2]), "/alert/mul", Stubs::alert);
        System.out.println("stubs: atlas on " + args[0] + ", poller on " + args[1] + ", alert on " + args[2]
                + ", alert configs from " + configFile.getAbsolutePath());
    }

    private static void start(int port, String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer(exchange, 500, "{\"message\":\"" + e + "\"}");
            }
        });
        server.start();
    }

    private static void publish(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonNode root = (type != null && type.contains("smile") ? SMILE : JSON).readTree(body);
        JsonNode common = root.path("tags");
        JsonNode metrics = root.path("metrics");
        System.out.println("atlas: " + metrics.size() + " metrics, common tags " + common);
        for (JsonNode metric : metrics) {
            ObjectNode tags = (ObjectNode) metric.path("tags").deepCopy();
            String name = tags.path("name").asText();
            tags.remove("name");
            System.out.println("atlas:   " + name + " " + tags + " = " + metric.path("value").asDouble());
        }
        answer(exchange, 200, "{\"message\":\"received " + metrics.size() + " metrics\"}");
    }

    private static void alertConfig(HttpExchange exchange, File configFile) throws IOException {
        String appName = form(exchange.getRequestURI().getRawQuery()).get("appName");
        JsonNode data = JSON.readTree(configFile).get(appName == null ? "" : appName);
        ObjectNode reply = JSON.createObjectNode();
        if (data == null) {
            reply.put("code", 404);
            reply.put("msg", "no alert config for app " + appName);
        } else {
            reply.put("code", 200);
            reply.put("msg", "ok");
            reply.set("data", data);
        }
        System.out.println("poller: " + appName + " -> " + reply);
        answer(exchange, 200, JSON.writeValueAsString(reply));
    }

    private static void alert(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        System.out.println("alert: type=" + fields.get("type") + " wx=" + fields.get("wx") + " mail="
                + fields.get("mail") + " interval=" + fields.get("interval") + " akey=" + fields.get("akey")
                + " title=" + fields.get("title") + "\n" + fields.get("mess"));
        ObjectNode reply = JSON.createObjectNode();
        boolean complete = fields.containsKey("type") && fields.containsKey("mess");
        reply.put("status", complete ? "200" : "400");
        reply.put("message", complete ? "alert " + fields.get("title") + " of type " + fields.get("type")
                + " sent to " + fields.get("mail") + " " + fields.get("wx") : "missing type or mess");
        answer(exchange, 200, JSON.writeValueAsString(reply));
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return fields;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
