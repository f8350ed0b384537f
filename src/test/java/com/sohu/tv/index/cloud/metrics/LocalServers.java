/*
 * Test double for the library's remote services: one HttpServer on a free loopback port serves the
 * Atlas publish path, the poller's alert-config path and the alert path. Handlers run on the
 * server's threads and record into thread-safe lists that the test reads; properties() points an
 * application at this port, config() changes what the poller answers, and export() forces one push
 * and returns it.
 */
package com.sohu.tv.index.cloud.metrics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.actuate.metrics.export.Exporter;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StreamUtils;

/**
 * Atlas publish, poller and alert endpoints on one localhost port, recording what they receive.
 */
public class LocalServers implements AutoCloseable {

    /**
     * The publish endpoint receives Smile-encoded JSON, so this mapper decodes the body into a
     * tree.
     */
    private static final ObjectMapper SMILE = new ObjectMapper(new SmileFactory());

    public final List<JsonNode> pushes = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> alerts = new CopyOnWriteArrayList<>();
    /**
     * Volatile, as the test thread writes it and a server thread reads it; until config() is
     * called the poller answers 404.
     */
    public volatile String pollerReply = "{\"code\":404,\"msg\":\"unknown app\"}";

    private final HttpServer server;

    public LocalServers() throws IOException {
        // Port 0 asks the system for a free port and backlog 0 leaves the system default; the real
        // port is read back in properties().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/publish", exchange -> {
            pushes.add(SMILE.readTree(StreamUtils.copyToByteArray(exchange.getRequestBody())));
            answer(exchange, "{}");
        });
        server.createContext("/api/app/alertconfig", exchange -> answer(exchange, pollerReply));
        server.createContext("/alert/mul", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                // The limit of 2 splits only at the first '=', so a=b=c gives key a and value b=c.
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            alerts.add(form);
            answer(exchange, "{\"status\":\"200\",\"message\":\"sent\"}");
        });
        server.start();
    }

    /** Properties that point the library at these endpoints. */
    public String[] properties() {
        String host = "localhost:" + server.getAddress().getPort();
        // The export delay of 3600000 ms is one hour, so the scheduled export never runs during a
        // test and export() alone triggers pushes.
        return new String[] {"spring.application.name=test-app", "server.port=8080",
                "netflix.atlas.uri=http://" + host + "/api/v1/publish",
                "poller.service.name=" + host, "alert.service.name=" + host,
                "spring.metrics.export.delay-millis=3600000"};
    }

    /** Runs one export of the context's exporter and answers the push it made. */
    public JsonNode export(ApplicationContext context) {
        // Clearing first means the returned push belongs to this export; if the export sends
        // nothing, get(-1) throws.
        pushes.clear();
        context.getBean(Exporter.class).export();
        return pushes.get(pushes.size() - 1);
    }

    /** The poller's answer for the app: code 200 with the given data. */
    public void config(int alertType, int tomcat, int memory, int logbackQps, int gcPause) {
        pollerReply = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"time_interval\":5,\"alert_type\":" + alertType
                + ",\"weChats\":\"wx-ops\",\"emails\":\"ops@example.com\""
                + ",\"tomcatThreadPoolUsageAlertThresholdPercent\":" + tomcat
                + ",\"memoryUsageAlertThresholdPercent\":" + memory
                + ",\"logbackExceptionQPSAlertThreshold\":" + logbackQps
                + ",\"gcPauseAlertThresholdInMillisecond\":" + gcPause + "}}";
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
