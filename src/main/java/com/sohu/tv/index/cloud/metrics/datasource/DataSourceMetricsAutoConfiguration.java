/*
 * Keeps data source pool metrics mirrored into the Spectator registry for the application's
 * lifetime. It applies only when a DataSourcePublicMetrics bean exists and the enabled property is
 * true or absent; it then imports the pool metadata configurations and, after construction,
 * schedules a supervisor task on its own daemon thread. The task is built at scheduling time, so
 * gauges for the pools visible then are registered at once. Shutdown cancels the task and stops
 * the thread.
 */
package com.sohu.tv.index.cloud.metrics.datasource;

import com.netflix.spectator.api.Registry;
import com.sohu.tv.index.cloud.metrics.datasource.hikaricp.HikariCPDataSourceAutoConfiguration;
import com.sohu.tv.index.cloud.metrics.datasource.metadata.ComboPooledDataSourceMetadataProviderAutoConfiguration;
import com.sohu.tv.index.cloud.metrics.datasource.metadata.ShardingDataSourcePoolMetadataProvidersConfiguration;
import com.sohu.tv.index.cloud.metrics.datasource.tomcat.TomcatDataSourceAutoConfiguration;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.PublicMetricsAutoConfiguration;
import org.springframework.boot.actuate.endpoint.DataSourcePublicMetrics;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnJava;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Ordered after PublicMetricsAutoConfiguration so that the condition on DataSourcePublicMetrics
 * can see that bean.
 */
@Configuration
@ConditionalOnJava(ConditionalOnJava.JavaVersion.EIGHT)
@AutoConfigureAfter(PublicMetricsAutoConfiguration.class)
@ConditionalOnBean(DataSourcePublicMetrics.class)
@ConditionalOnProperty(name = "sohu.cloud-metrics.datasource.enabled", matchIfMissing = true)
@Import({ShardingDataSourcePoolMetadataProvidersConfiguration.class, TomcatDataSourceAutoConfiguration.class,
        ComboPooledDataSourceMetadataProviderAutoConfiguration.class, HikariCPDataSourceAutoConfiguration.class})
public class DataSourceMetricsAutoConfiguration {

    @Autowired
    private DataSourcePublicMetrics dataSourcePublicMetrics;

    @Autowired
    private Registry registry;

    private ScheduledFuture<?> workersSupervisorFuture;

    private final String metricsName = "dataSourceMetrics";

    private static final int delay = 10;

    private static final int fixCycle = 5;


    public DataSourceMetricsAutoConfiguration() {
    }

    // The scheduler is built with the instance, giving this configuration one thread named
    // dataSourceMetrics-supervisor-0. Because it is a daemon thread, it does not hold the JVM
    // open.
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        SecurityManager s = System.getSecurityManager();
        ThreadGroup mGroup = (s == null) ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
        String name = metricsName + "-supervisor-0";
        Thread thread = new Thread(mGroup, r, name, 0);
        thread.setDaemon(true);
        return thread;
    });

    @PostConstruct
    public void init() {
        // The first run comes 10 seconds after startup, then each later run starts 5 seconds after
        // the previous one ends, so runs never overlap. An exception thrown by a run stops all
        // later runs.
        this.workersSupervisorFuture = scheduler.scheduleWithFixedDelay(
                new DataSourcePoolMetricsSupervisorTask(metricsName, dataSourcePublicMetrics, registry),
                delay, fixCycle, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void shutdown() {
        if (workersSupervisorFuture != null) {
            // cancel(true) interrupts a run in progress before the executor is shut down. The null
            // check covers a shutdown without init having run.
            workersSupervisorFuture.cancel(true);
        }
        scheduler.shutdown();
    }
}
