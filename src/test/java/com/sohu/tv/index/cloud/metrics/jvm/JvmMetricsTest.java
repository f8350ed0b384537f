/*
 * Boots a non-web Spring app that publishes to LocalServers with JVM metrics enabled. It reads the
 * pushed metrics back as name/id/statistic keys and checks for the heap totals, a used gauge for
 * each memory pool, and count and memoryUsed for each buffer pool. It also checks for the GC
 * pause, live-data and max-data metrics.
 */
package com.sohu.tv.index.cloud.metrics.jvm;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.sohu.tv.index.cloud.metrics.LocalServers;
import com.sohu.tv.index.cloud.metrics.atlas.EnableIndexAtlas;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

public class JvmMetricsTest {

    /**
     * A missing tag reads as empty text, so a metric without an id gives a key such as
     * "jvm.gc.pause//max".
     */
    private static Set<String> push(LocalServers servers, ConfigurableApplicationContext context) {
        Set<String> metrics = new HashSet<>();
        for (JsonNode metric : servers.export(context).path("metrics")) {
            JsonNode tags = metric.path("tags");
            metrics.add(tags.path("name").asText() + "/" + tags.path("id").asText() + "/" + tags.path("statistic").asText());
        }
        return metrics;
    }

    @Test
    public void pushesPoolHeapBufferAndGcMetrics() throws Exception {
        try (LocalServers servers = new LocalServers();
             ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).web(false)
                     .properties(servers.properties()).run()) {
            Set<String> metrics = push(servers, context);
            assertThat(metrics).contains("cloud.jvm.memory.used/heap/gauge", "cloud.jvm.memory.max/heap/gauge",
                    "cloud.jvm.memory.committed/heap/gauge");
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                // Characters other than dot, hyphen and word characters become underscores, so a
                // pool named "PS Eden Space" is expected under the id "PS_Eden_Space".
                String id = pool.getName().replaceAll("[^\\.\\-\\w]", "_");
                assertThat(metrics).contains("cloud.jvm.memory.used/" + id + "/gauge");
            }
            for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                String id = pool.getName().replaceAll("[^\\.\\-\\w]", "_");
                assertThat(metrics).contains("cloud.jvm.buffer.count/" + id + "/gauge",
                        "cloud.jvm.buffer.memoryUsed/" + id + "/gauge");
            }

            // A collection is requested so the GC metrics have an event to report. The export is
            // then retried every 100 ms, for up to about 5 s, until the pause max shows.
            System.gc();
            for (int i = 0; i < 50 && !metrics.contains("jvm.gc.pause//max"); i++) {
                Thread.sleep(100);
                metrics = push(servers, context);
            }
            assertThat(metrics).contains("jvm.gc.pause//max", "jvm.gc.liveDataSize//gauge",
                    "jvm.gc.maxDataSize//gauge");
        }
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableIndexAtlas
    @EnableJvmMetrics
    static class App {
    }
}
