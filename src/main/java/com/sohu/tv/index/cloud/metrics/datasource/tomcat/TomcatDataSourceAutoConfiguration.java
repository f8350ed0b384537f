/*
 * Registers Spectator polled meters that track Tomcat JDBC pool statistics for the application's
 * injected DataSource. After injection, init monitors the DataSource directly if it is a Tomcat
 * pool. If sharding-jdbc is present and the DataSource is a ShardingDataSource, init instead
 * monitors every Tomcat pool inside it. For each pool, initMonitorDataSource creates the pool
 * first, then registers gauges and counters tagged with the pool name, which Spectator polls in
 * the background.
 */
package com.sohu.tv.index.cloud.metrics.datasource.tomcat;

import com.netflix.spectator.api.Registry;
import com.netflix.spectator.api.patterns.PolledMeter;
import com.sohu.tv.index.cloud.metrics.util.ReflectUtil;

import io.shardingjdbc.core.jdbc.core.ShardingContext;
import io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource;

import java.sql.SQLException;
import java.util.Collection;

import javax.annotation.PostConstruct;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.DataSourceProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnJava;
import org.springframework.context.annotation.Configuration;

/**
 * Activates only when the Tomcat JDBC pool class is on the classpath and the runtime is Java 8 or
 * newer.
 */
@Configuration
@ConditionalOnClass(DataSource.class)
@ConditionalOnJava(ConditionalOnJava.JavaVersion.EIGHT)
public class TomcatDataSourceAutoConfiguration {
	public static final String TOMCAT_METRIC_NAME_PREFIX = "tomcat.datasource";

    /**
     * Tag key whose value is the pool name, so several pools, such as one per shard, yield
     * separate series under the same metric names.
     */
    private static final String METRIC_CATEGORY = "pool";

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final String METRIC_NAME_TOTAL_CONNECTIONS = TOMCAT_METRIC_NAME_PREFIX + ".connections";
    private static final String METRIC_NAME_IDLE_CONNECTIONS = TOMCAT_METRIC_NAME_PREFIX + ".connections.idle";
    private static final String METRIC_NAME_ACTIVE_CONNECTIONS = TOMCAT_METRIC_NAME_PREFIX + ".connections.active";
    private static final String METRIC_NAME_PENDING_CONNECTIONS = TOMCAT_METRIC_NAME_PREFIX + ".connections.pending";
    private static final String METRIC_NAME_BORROWED_COUNT = TOMCAT_METRIC_NAME_PREFIX + ".count.borrowed";
    private static final String METRIC_NAME_RETURNED_COUNT = TOMCAT_METRIC_NAME_PREFIX + ".count.returned";
    private static final String METRIC_NAME_CREATED_COUNT = TOMCAT_METRIC_NAME_PREFIX + ".count.created";
    private static final String METRIC_NAME_RELEASED_COUNT = TOMCAT_METRIC_NAME_PREFIX + ".count.released";
    private static final String METRIC_NAME_RECONNECTED_COUNT = TOMCAT_METRIC_NAME_PREFIX + ".count.reconnected";
    private static final String METRIC_NAME_REMOVE_ABANDONED_COUNT = TOMCAT_METRIC_NAME_PREFIX + ".count.removeAbandoned";
    private static final String METRIC_NAME_RELEASED_IDLE_COUNT = TOMCAT_METRIC_NAME_PREFIX + ".count.releasedIdle";

    @Autowired
    private javax.sql.DataSource dataSource;

    @Autowired
    private Registry registry;

    @PostConstruct
    public void init() {
    	// Any other DataSource implementation skips direct monitoring but may still be a sharding
    	// wrapper handled below.
    	if (dataSource instanceof DataSource) {
			DataSource tomcatDataSource = (DataSource) dataSource;
			initMonitorDataSource(tomcatDataSource);
		}
    	
    	try {
			// Probes whether sharding-jdbc is loadable; if it is absent, the catch below ends init
			// with only the direct case handled.
			Class.forName ("io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource");
			if (dataSource instanceof ShardingDataSource) {
				ShardingDataSource shardingDataSource = (ShardingDataSource) dataSource;
				// Reads the private shardingContext field reflectively; a null result leaves the
				// shard pools unmonitored.
				ShardingContext shardingContext = ReflectUtil.getFieldObject(shardingDataSource, ShardingDataSource.class, "shardingContext");
				if (shardingContext != null) {
					// Each entry is one underlying shard data source, and only the Tomcat pools
					// among them get meters.
					Collection<javax.sql.DataSource> dataSources = shardingContext.getShardingRule().getDataSourceMap().values();
					for (javax.sql.DataSource shardedDataSource : dataSources) {
						if (shardedDataSource instanceof DataSource) {
			    			initMonitorDataSource((DataSource)shardedDataSource);
			    		}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			// sharding-jdbc is not on the classpath
		}
    }
    
    /**
     * Pool statistics are read from the internal pool, so createPool runs before any meter is
     * registered. If createPool throws SQLException, control jumps to the catch and none of this
     * pool's meters are registered.
     */
    private void initMonitorDataSource(DataSource dataSource) {
    	try {
    		dataSource.createPool();
            // Meters built with monitorValue report the sampled number as a gauge on each poll.
            PolledMeter.using(registry).withName(METRIC_NAME_TOTAL_CONNECTIONS).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorValue(dataSource, DataSourceProxy::getSize);
            PolledMeter.using(registry).withName(METRIC_NAME_IDLE_CONNECTIONS).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorValue(dataSource, DataSourceProxy::getIdle);
            PolledMeter.using(registry).withName(METRIC_NAME_ACTIVE_CONNECTIONS).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorValue(dataSource, DataSourceProxy::getActive);
            // Pending connections are the pool's wait count, the number of threads waiting for a
            // connection.
            PolledMeter.using(registry).withName(METRIC_NAME_PENDING_CONNECTIONS).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorValue(dataSource, DataSourceProxy::getWaitCount);
            // Borrowed and returned are treated as monotonic counters, so each poll records the
            // increase since the last one; for example, 100 then 160 adds 60.
            PolledMeter.using(registry).withName(METRIC_NAME_BORROWED_COUNT).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorMonotonicCounter(dataSource, DataSourceProxy::getBorrowedCount);
            PolledMeter.using(registry).withName(METRIC_NAME_RETURNED_COUNT).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorMonotonicCounter(dataSource, DataSourceProxy::getReturnedCount);
            // The created, released, reconnected, remove-abandoned and released-idle counts below
            // are cumulative, but each poll reports the running total as a gauge rather than an
            // increase.
            PolledMeter.using(registry).withName(METRIC_NAME_CREATED_COUNT).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorValue(dataSource, DataSourceProxy::getCreatedCount);
            PolledMeter.using(registry).withName(METRIC_NAME_RELEASED_COUNT).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorValue(dataSource, DataSourceProxy::getReleasedCount);
            PolledMeter.using(registry).withName(METRIC_NAME_RECONNECTED_COUNT).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorValue(dataSource, DataSourceProxy::getReconnectedCount);
            PolledMeter.using(registry).withName(METRIC_NAME_REMOVE_ABANDONED_COUNT).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorValue(dataSource, DataSourceProxy::getRemoveAbandonedCount);
            PolledMeter.using(registry).withName(METRIC_NAME_RELEASED_IDLE_COUNT).withTag(METRIC_CATEGORY, dataSource.getPoolName())
                    .monitorValue(dataSource, DataSourceProxy::getReleasedIdleCount);    		
    	} catch (SQLException ex) {
    		// The failure is only logged, so startup continues and later pools are still
    		// monitored.
    		logger.error(ex.getMessage(), ex);
    	}
    }
}
