/*
 * Checks that Hystrix command metrics reach the Atlas push through HystrixCloudMetricsPublisher,
 * both when it is the registered plugin and after Hystrix's plugins are reset.
 * pushedCommandMetrics starts fresh endpoints and a context, runs one command, forces an export
 * and returns the metric names tagged with that command key.
 */
package com.sohu.tv.index.cloud.metrics.hystrix;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.sohu.tv.index.cloud.metrics.LocalServers;
import com.sohu.tv.index.cloud.metrics.atlas.EnableIndexAtlas;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

public class HystrixCloudMetricsPublisherTest {

    private static List<String> pushedCommandMetrics(String commandKey) throws Exception {
        // Both resources close in reverse order, the context before the endpoints.
        try (LocalServers servers = new LocalServers();
             ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).web(false)
                     .properties(servers.properties()).run()) {
            assertThat(HystrixPlugins.getInstance().getMetricsPublisher()).isInstanceOf(HystrixCloudMetricsPublisher.class);
            // execute() runs the command synchronously, so its counts exist before the export.
            new HystrixCommand<String>(HystrixCommand.Setter
                    .withGroupKey(HystrixCommandGroupKey.Factory.asKey("TestGroup"))
                    .andCommandKey(HystrixCommandKey.Factory.asKey(commandKey))) {
                @Override
                protected String run() {
                    return "ok";
                }
            }.execute();

            List<String> names = new ArrayList<>();
            for (JsonNode metric : servers.export(context).path("metrics")) {
                // Filtering on the instance tag keeps only this command's metrics out of the whole
                // push.
                if (commandKey.equals(metric.path("tags").path("instance").asText())) {
                    names.add(metric.path("tags").path("name").asText());
                }
            }
            return names;
        }
    }

    @Test
    public void commandMetricsReachTheExportThroughTheRegisteredPublisher() throws Exception {
        // countFailure is expected even though the command succeeded.
        assertThat(pushedCommandMetrics("RegisteredCommand")).contains("countSuccess", "countFailure");
    }

    @Test
    public void startsWhenHystrixLoadedThePublisherFromTheSystemProperty() throws Exception {
        // reset() drops the registered plugins, so the publisher found next is the one Hystrix
        // loads on its own.
        HystrixPlugins.reset();
        assertThat(HystrixPlugins.getInstance().getMetricsPublisher()).isInstanceOf(HystrixCloudMetricsPublisher.class);
        // A distinct command key keeps this test's metrics apart from the other test's command.
        assertThat(pushedCommandMetrics("LoadedCommand")).contains("countSuccess");
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableIndexAtlas
    static class App {
    }
}
