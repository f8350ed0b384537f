/*
 * Starts an in-memory Redis from jedis-mock and boots a non-web app whose JedisPool bean points at
 * it. It then reads the exported jedisMetrics gauges tagged with that server's address. While a
 * borrowed connection is held it waits for the six pool gauges to appear, and after the connection
 * is returned it waits for them to be gone.
 */
package com.sohu.tv.index.cloud.metrics.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fppt.jedismock.RedisServer;
import com.sohu.tv.index.cloud.metrics.LocalServers;
import com.sohu.tv.index.cloud.metrics.atlas.EnableIndexAtlas;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisPoolMetricsAutoConfigurationTest {

    /**
     * Keeps the id tag of each exported jedisMetrics metric whose remote tag equals the given
     * address, so metrics of other pools are left out.
     */
    private static List<String> pushedJedisIds(LocalServers servers, ConfigurableApplicationContext context,
                                               String remote) {
        List<String> ids = new ArrayList<>();
        for (JsonNode metric : servers.export(context).path("metrics")) {
            JsonNode tags = metric.path("tags");
            if ("jedisMetrics".equals(tags.path("name").asText()) && remote.equals(tags.path("remote").asText())) {
                ids.add(tags.path("id").asText());
            }
        }
        return ids;
    }

    @Test
    public void usedPoolsPublishTheirGaugesUntilTheyAreIdle() throws Exception {
        // The Redis server is started outside the try, so the finally block stops it even when the
        // context fails to start.
        RedisServer redis = RedisServer.newRedisServer().start();
        try (LocalServers servers = new LocalServers();
             ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).web(false)
                     .properties(servers.properties())
                     .properties("redis.host=" + redis.getHost(), "redis.port=" + redis.getBindPort())
                     .run()) {
            // host:port, with the ':' that Atlas doesn't take in a tag sent as '_'
            String remote = redis.getHost().replaceAll("[^\\.\\-\\w]", "_") + "_" + redis.getBindPort();
            // a connection held across collects, so the gauges' values change when it is returned
            Jedis held = context.getBean(JedisPool.class).getResource();
            held.incr("requests");
            List<String> ids = pushedJedisIds(servers, context, remote);
            // the supervisor looks every 5 s, 10 s after the start
            for (int i = 0; i < 40 && ids.isEmpty(); i++) {
                Thread.sleep(500);
                ids = pushedJedisIds(servers, context, remote);
            }
            // Up to 40 waits of 500 ms, about 20 s, are allowed before this check.
            assertThat(ids).containsExactlyInAnyOrder("active", "meanActiveWait", "meanBorrowWait", "meanIdleWait",
                    "total", "waitThreads");

            // Returning the connection leaves the pool idle. The next loop allows up to 30 waits
            // of 500 ms, about 15 s, for the gauges to drop out of the export.
            held.close();
            for (int i = 0; i < 30 && !ids.isEmpty(); i++) {
                Thread.sleep(500);
                ids = pushedJedisIds(servers, context, remote);
            }
            assertThat(ids).isEmpty();
        } finally {
            redis.stop();
        }
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableIndexAtlas
    static class App {
        /**
         * destroyMethod close shuts the pool with the context, which try-with-resources closes
         * before the finally block stops Redis.
         */
        @Bean(destroyMethod = "close")
        public JedisPool jedisPool(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
            return new JedisPool(new GenericObjectPoolConfig(), host, port);
        }
    }
}
