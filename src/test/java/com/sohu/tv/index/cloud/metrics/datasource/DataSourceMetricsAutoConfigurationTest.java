/*
 * Starts small non-web contexts over in-memory H2 databases and checks the data source metrics for
 * Tomcat JDBC, Hikari, c3p0 and a sharding data source with four pool kinds. Gauges copied on a
 * schedule are polled with waitForGauge, while values read on demand come straight from
 * DataSourcePublicMetrics through publicMetrics(). Each test opens and closes its own context, and
 * taking or returning a connection is what moves the active counts checked.
 */
package com.sohu.tv.index.cloud.metrics.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.netflix.spectator.api.Registry;
import com.sohu.tv.index.cloud.metrics.datasource.hikaricp.HikariCPSpectatorMetricsTrackerFactory;
import com.zaxxer.hikari.HikariDataSource;

import io.shardingjdbc.core.api.ShardingDataSourceFactory;
import io.shardingjdbc.core.api.config.ShardingRuleConfiguration;

import java.sql.Connection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;
import org.springframework.boot.actuate.endpoint.DataSourcePublicMetrics;
import org.springframework.boot.actuate.metrics.Metric;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class DataSourceMetricsAutoConfigurationTest {

    private static ConfigurableApplicationContext run(Class<?> app, String... properties) {
        // web(false) keeps the embedded server out, so only the data source beans and metrics
        // start.
        return new SpringApplicationBuilder(app).web(false).properties(properties).run();
    }

    private static double waitForGauge(Registry registry, String name, String tag, String value, double expected)
            throws InterruptedException {
        // Starting at NaN, which never equals expected, guarantees at least one read; the loop
        // then sleeps 200 ms per round for at most 100 rounds, 20 s in all.
        double actual = Double.NaN;
        // the copy runs 10 s after the start and then every 5 s; polled meters every 10 s
        for (int i = 0; i < 100 && actual != expected; i++) {
            Thread.sleep(200);
            actual = registry.gauge(registry.createId(name).withTag(tag, value)).value();
        }
        // The last value is returned rather than a boolean, so a failed assertion shows what the
        // gauge held.
        return actual;
    }

    private static Map<String, Number> publicMetrics(ConfigurableApplicationContext context) {
        Map<String, Number> values = new LinkedHashMap<>();
        for (Metric<?> metric : context.getBean(DataSourcePublicMetrics.class).metrics()) {
            // Keyed by name in a LinkedHashMap, so a later metric with the same name replaces an
            // earlier one.
            values.put(metric.getName(), metric.getValue());
        }
        return values;
    }

    @Test
    public void tomcatPoolMetricsFollowTheConnectionsTakenAndReturned() throws Exception {
        try (ConfigurableApplicationContext context = run(App.class, "spring.datasource.url=jdbc:h2:mem:tomcat")) {
            Registry registry = context.getBean(Registry.class);
            // The cast expects the default pool built from the URL alone to be a Tomcat JDBC pool;
            // its name becomes the pool tag value.
            String pool = ((org.apache.tomcat.jdbc.pool.DataSource) context.getBean(DataSource.class)).getPoolName();
            try (Connection connection = context.getBean(DataSource.class).getConnection()) {
                // While the connection is held, both the generic gauge, tagged
                // id=datasource.primary.active, and the Tomcat pool gauge must reach 1.
                assertThat(waitForGauge(registry, "dataSourceMetrics", "id", "datasource.primary.active", 1)).isEqualTo(1);
                assertThat(waitForGauge(registry, "tomcat.datasource.connections.active", "pool", pool, 1)).isEqualTo(1);
            }
            // Once try-with-resources has returned the connection, active must fall back to 0.
            assertThat(waitForGauge(registry, "dataSourceMetrics", "id", "datasource.primary.active", 0)).isEqualTo(0);
        }
    }

    @Test
    public void settingTurnsItOff() {
        try (ConfigurableApplicationContext context = run(App.class, "spring.datasource.url=jdbc:h2:mem:off",
                "sohu.cloud-metrics.datasource.enabled=false")) {
            // With the switch off, no DataSourceMetricsAutoConfiguration bean is created at all.
            assertThat(context.getBeansOfType(DataSourceMetricsAutoConfiguration.class)).isEmpty();
        }
    }

    @Test
    public void hikariPoolRecordsThroughTheSpectatorTracker() throws Exception {
        try (ConfigurableApplicationContext context = run(App.class, "spring.datasource.url=jdbc:h2:mem:hikari",
                "spring.datasource.type=com.zaxxer.hikari.HikariDataSource")) {
            HikariDataSource dataSource = context.getBean(HikariDataSource.class);
            assertThat(dataSource.getMetricsTrackerFactory()).isInstanceOf(HikariCPSpectatorMetricsTrackerFactory.class);
            // One borrow and return records at least one acquire timing and one usage timing on
            // the pool's timers.
            dataSource.getConnection().close();
            Registry registry = context.getBean(Registry.class);
            assertThat(registry.timer("hikaricp.connections.acquire", "pool", dataSource.getPoolName()).count())
                    .isGreaterThanOrEqualTo(1);
            assertThat(registry.timer("hikaricp.connections.usage", "pool", dataSource.getPoolName()).count())
                    .isGreaterThanOrEqualTo(1);
            // The connection is already back, so the active gauge is expected at 0.
            assertThat(waitForGauge(registry, "hikaricp.connections.active", "pool", dataSource.getPoolName(), 0))
                    .isEqualTo(0);
            // the pool starts with the first connection, after the gauges of the pools present were registered
            assertThat(waitForGauge(registry, "dataSourceMetrics", "id", "datasource.primary.active", 0)).isEqualTo(0);
        }
    }

    @Test
    public void c3p0PoolReportsThroughItsMetadata() throws Exception {
        try (ConfigurableApplicationContext context = run(C3p0App.class)) {
            try (Connection connection = context.getBean(DataSource.class).getConnection()) {
                // With max pool size 4 and one connection held, usage is 1 / 4 = 0.25, reported as
                // a float.
                assertThat(publicMetrics(context)).containsEntry("datasource.primary.active", 1)
                        .containsEntry("datasource.primary.usage", 0.25f);
            }
        }
    }

    @Test
    public void everyShardPoolIsReportedUnderItsShardNameAndGetsItsMeters() throws Exception {
        try (ConfigurableApplicationContext context = run(ShardingApp.class)) {
            try (Connection connection = context.getBean(ShardingApp.class).hikari.getConnection()) {
                // The connection comes from the ds1 pool directly, so ds1 shows 1 active and ds0
                // shows 0; the shard names replace primary, which must be absent.
                assertThat(publicMetrics(context)).containsEntry("datasource.ds0.active", 0)
                        .containsEntry("datasource.ds1.active", 1).containsKeys("datasource.ds2.active",
                        "datasource.ds3.active").doesNotContainKey("datasource.primary.active");
            }

            Registry registry = context.getBean(Registry.class);
            // The Tomcat shard is found by the name set through setName, tomcatShard.
            assertThat(registry.get(registry.createId("tomcat.datasource.connections").withTag("pool", "tomcatShard")))
                    .isNotNull();
            // Even inside the sharding data source, the Hikari pool gets the Spectator tracker
            // factory.
            assertThat(context.getBean(ShardingApp.class).hikari.getMetricsTrackerFactory())
                    .isInstanceOf(HikariCPSpectatorMetricsTrackerFactory.class);
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @Configuration
    @EnableAutoConfiguration
    static class C3p0App {
        @Bean(destroyMethod = "close")
        public ComboPooledDataSource dataSource() {
            ComboPooledDataSource dataSource = new ComboPooledDataSource();
            dataSource.setJdbcUrl("jdbc:h2:mem:c3p0");
            // Max 4 is the denominator for the 0.25 usage checked above.
            dataSource.setMinPoolSize(1);
            dataSource.setMaxPoolSize(4);
            return dataSource;
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class ShardingApp {
        /**
         * Kept as a field so the test can borrow from this same pool through the configuration
         * bean.
         */
        final HikariDataSource hikari = new HikariDataSource();

        @Bean
        public DataSource dataSource() throws Exception {
            org.apache.tomcat.jdbc.pool.DataSource tomcat = new org.apache.tomcat.jdbc.pool.DataSource();
            tomcat.setUrl("jdbc:h2:mem:shard0");
            tomcat.setName("tomcatShard");
            hikari.setJdbcUrl("jdbc:h2:mem:shard1");
            BasicDataSource dbcp2 = new BasicDataSource();
            dbcp2.setUrl("jdbc:h2:mem:shard2");
            ComboPooledDataSource c3p0 = new ComboPooledDataSource();
            c3p0.setJdbcUrl("jdbc:h2:mem:shard3");
            Map<String, DataSource> shards = new LinkedHashMap<>();
            shards.put("ds0", tomcat);
            shards.put("ds1", hikari);
            shards.put("ds2", dbcp2);
            shards.put("ds3", c3p0);
            ShardingRuleConfiguration rule = new ShardingRuleConfiguration();
            // ds0 is named the default shard of an otherwise empty rule.
            rule.setDefaultDataSourceName("ds0");
            return ShardingDataSourceFactory.createDataSource(shards, rule, Collections.<String, Object>emptyMap(),
                    new Properties());
        }
    }
}
