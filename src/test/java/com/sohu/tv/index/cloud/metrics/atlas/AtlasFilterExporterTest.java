/*
 * Checks the export filter end to end: five Servo counters are registered, the context starts with
 * include and exclude patterns, and one forced export must push only keep.one with the app and
 * node tags and hand that same list to an ExporterPostProcessor bean. The context and endpoints
 * are shared by the class and closed once.
 */
package com.sohu.tv.index.cloud.metrics.atlas;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.Metric;
import com.netflix.servo.monitor.Monitors;
import com.sohu.tv.index.cloud.metrics.LocalServers;
import com.sohu.tv.index.cloud.metrics.processor.ExporterPostProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class AtlasFilterExporterTest {

    private static LocalServers servers;
    private static ConfigurableApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        servers = new LocalServers();
        for (String name : new String[] {"keep.one", "keep.drop", "other.one", "hystrix.keep", "response.keep"}) {
            // Registered before the context starts, so the counters are already in Servo's default
            // registry at the first export.
            DefaultMonitorRegistry.getInstance().register(Monitors.newCounter(name));
        }
        context = new SpringApplicationBuilder(App.class).web(false).properties(servers.properties())
                .properties("spring.metrics.export.includes=keep.*,hystrix.*,response.*",
                        "spring.metrics.export.excludes=keep.drop*")
                .run();
    }

    @AfterClass
    public static void stop() {
        // The context closes first, while the endpoints still answer.
        context.close();
        servers.close();
    }

    @Test
    public void pushesTheFilteredMetricsWithCommonTagsAndHandsThemToThePostProcessors() {
        JsonNode push = servers.export(context);
        assertThat(push.path("tags").path("app").asText()).isEqualTo("test-app");
        // The node tag ends with the server.port value, 8080, joined by a dash.
        assertThat(push.path("tags").path("node").asText()).endsWith("-8080");
        List<String> pushed = new ArrayList<>();
        push.path("metrics").forEach(metric -> pushed.add(metric.path("tags").path("name").asText()));
        // other.one matches no include and keep.drop hits the exclude; hystrix.keep and
        // response.keep match includes yet are expected absent as well.
        assertThat(pushed).containsExactly("keep.one");

        List<Metric> processed = context.getBean(Recorder.class).last;
        assertThat(processed).extracting(metric -> metric.getConfig().getName()).containsExactly("keep.one");
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableIndexAtlas
    static class App {
        @Bean
        public Recorder recorder() {
            return new Recorder();
        }
    }

    static class Recorder implements ExporterPostProcessor {
        /**
         * Volatile so the list set during export is visible to the test thread; it starts empty.
         */
        volatile List<Metric> last = new CopyOnWriteArrayList<>();

        @Override
        public void process(List<Metric> metrics) {
            last = metrics;
        }
    }
}
