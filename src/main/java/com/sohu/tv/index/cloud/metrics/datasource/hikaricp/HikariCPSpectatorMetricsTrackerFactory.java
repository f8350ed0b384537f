/*
 * HikariCP calls create once per pool it starts, and each call returns a new tracker bound to the
 * shared registry; the poolStats field keeps only the stats of the latest call.
 */
package com.sohu.tv.index.cloud.metrics.datasource.hikaricp;

import com.netflix.spectator.api.Registry;
import com.zaxxer.hikari.metrics.MetricsTracker;
import com.zaxxer.hikari.metrics.MetricsTrackerFactory;
import com.zaxxer.hikari.metrics.PoolStats;

public class HikariCPSpectatorMetricsTrackerFactory implements MetricsTrackerFactory {
    
    private final Registry registry;
    private PoolStats poolStats;

    public HikariCPSpectatorMetricsTrackerFactory(Registry registry) {
        this.registry = registry;
    }

    @Override
    public MetricsTracker create(String poolName, PoolStats poolStats) {
        this.poolStats = poolStats;
        return new HikariCPSpectatorMetricsTracker(poolName, poolStats, registry);
    }
}
