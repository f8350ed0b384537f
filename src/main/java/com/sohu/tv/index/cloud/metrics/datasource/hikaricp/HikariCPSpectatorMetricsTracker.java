/*
 * Feeds HikariCP pool events into a Spectator registry. Connection acquire time and borrow time go
 * to timers, and timeouts go to a counter. Four polled meters sample the total, idle, active and
 * pending counts from the pool's PoolStats. Every meter carries the tag pool=<poolName>, so
 * several pools sharing one registry report separately. The factory builds one tracker per pool,
 * and HikariCP then calls the record methods as connections are acquired, returned or timed out.
 */
package com.sohu.tv.index.cloud.metrics.datasource.hikaricp;

import com.netflix.spectator.api.Counter;
import com.netflix.spectator.api.Registry;
import com.netflix.spectator.api.Timer;
import com.netflix.spectator.api.patterns.PolledMeter;
import com.zaxxer.hikari.metrics.MetricsTracker;
import com.zaxxer.hikari.metrics.PoolStats;

import java.util.concurrent.TimeUnit;

public class HikariCPSpectatorMetricsTracker extends MetricsTracker {

    public static final String HIKARI_METRIC_NAME_PREFIX = "hikaricp";

    /**
     * Tag key paired with the pool name on every meter.
     */
    private static final String METRIC_CATEGORY = "pool";

    private static final String METRIC_NAME_WAIT = HIKARI_METRIC_NAME_PREFIX + ".connections.acquire";
    private static final  String METRIC_NAME_USAGE = HIKARI_METRIC_NAME_PREFIX + ".connections.usage";
    private static final  String METRIC_NAME_TIMEOUT_RATE = HIKARI_METRIC_NAME_PREFIX + ".connections.timeout";

    private static final String METRIC_NAME_TOTAL_CONNECTIONS = HIKARI_METRIC_NAME_PREFIX + ".connections";
    private static final String METRIC_NAME_IDLE_CONNECTIONS = HIKARI_METRIC_NAME_PREFIX + ".connections.idle";
    private static final String METRIC_NAME_ACTIVE_CONNECTIONS = HIKARI_METRIC_NAME_PREFIX + ".connections.active";
    private static final String METRIC_NAME_PENDING_CONNECTIONS = HIKARI_METRIC_NAME_PREFIX + ".connections.pending";


    private final Timer connectionObtainTimer;
    private final Counter connectionTimeoutCounter;
    private final Timer connectionUsage;

    /**
     * Tags are passed as key-value pairs, so for pool db1 the acquire timer is
     * hikaricp.connections.acquire tagged pool=db1.
     */
    HikariCPSpectatorMetricsTracker(String poolName, PoolStats poolStats, Registry registry) {
        connectionObtainTimer = registry.timer(METRIC_NAME_WAIT, METRIC_CATEGORY, poolName);
        connectionUsage = registry.timer(METRIC_NAME_USAGE, METRIC_CATEGORY, poolName);
        connectionTimeoutCounter = registry.counter(METRIC_NAME_TIMEOUT_RATE, METRIC_CATEGORY, poolName);
        
        // Gauges are polled: the registry reads poolStats through the method reference on each
        // poll instead of being pushed values.
        PolledMeter.using(registry)
                .withName(METRIC_NAME_TOTAL_CONNECTIONS)
                .withTag(METRIC_CATEGORY, poolName)
                .monitorValue(poolStats, PoolStats::getTotalConnections);

        PolledMeter.using(registry)
                .withName(METRIC_NAME_IDLE_CONNECTIONS)
                .withTag(METRIC_CATEGORY, poolName)
                .monitorValue(poolStats, PoolStats::getIdleConnections);
        
        PolledMeter.using(registry)
                .withName(METRIC_NAME_ACTIVE_CONNECTIONS)
                .withTag(METRIC_CATEGORY, poolName)
                .monitorValue(poolStats, PoolStats::getActiveConnections);
        
        PolledMeter.using(registry)
                .withName(METRIC_NAME_PENDING_CONNECTIONS)
                .withTag(METRIC_CATEGORY, poolName)
                .monitorValue(poolStats, PoolStats::getPendingThreads);
    }

    @Override
    public void recordConnectionAcquiredNanos(final long elapsedAcquiredNanos) {
        // The acquire time arrives in nanoseconds, so the unit must be NANOSECONDS or the timer
        // would be off by a factor of a million.
        connectionObtainTimer.record(elapsedAcquiredNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void recordConnectionUsageMillis(final long elapsedBorrowedMillis) {
        // Borrow time arrives in milliseconds, unlike the acquire time above.
        connectionUsage.record(elapsedBorrowedMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void recordConnectionTimeout() {
        connectionTimeoutCounter.increment();
    }
}
