/*
 * At startup, installs one Spectator-backed metrics tracker factory on the application's HikariCP
 * pool and, when the DataSource is a sharding-jdbc ShardingDataSource, on each Hikari pool among
 * its shards. The shards are reached by reading the private shardingContext field through
 * ReflectUtil. A ClassNotFoundException from the class probe is swallowed, so in that case the
 * sharding step is simply skipped.
 */
package com.sohu.tv.index.cloud.metrics.datasource.hikaricp;

import com.netflix.spectator.api.Registry;
import com.sohu.tv.index.cloud.metrics.util.ReflectUtil;
import com.zaxxer.hikari.HikariDataSource;

import io.shardingjdbc.core.jdbc.core.ShardingContext;
import io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource;

import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnJava;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(HikariDataSource.class)
@ConditionalOnJava(ConditionalOnJava.JavaVersion.EIGHT)
public class HikariCPDataSourceAutoConfiguration {

    @Autowired
    private DataSource dataSource;
    @Autowired
    private Registry registry;

    @PostConstruct
    public void init() {
        // A single factory serves all pools; each pool passes its own name to create, so their
        // meters differ only by the pool tag.
        HikariCPSpectatorMetricsTrackerFactory spectatorMetricsTrackerFactory = new HikariCPSpectatorMetricsTrackerFactory(registry);
        if(dataSource instanceof HikariDataSource) {
            HikariDataSource hikariDataSource = (HikariDataSource)dataSource;
            hikariDataSource.setMetricsTrackerFactory(spectatorMetricsTrackerFactory);
        }
        try {
            // sharding-jdbc
            Class.forName("io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource");
            if(dataSource instanceof ShardingDataSource) {
                ShardingDataSource shardingDataSource = (ShardingDataSource)dataSource;
                // The context is a private field, hence the reflective read; a null result leaves
                // the shard pools without the tracker.
                ShardingContext shardingContext = ReflectUtil.getFieldObject(shardingDataSource, ShardingDataSource.class, "shardingContext");
                if(shardingContext != null) {
                    Collection<DataSource> dataSources = shardingContext.getShardingRule().getDataSourceMap().values();
                    // Inside this loop dataSource names the shard, shadowing the injected field.
                    for(DataSource dataSource : dataSources) {
                        if (dataSource instanceof HikariDataSource) {
                            HikariDataSource hikariDataSource = (HikariDataSource)dataSource;
                            hikariDataSource.setMetricsTrackerFactory(spectatorMetricsTrackerFactory);
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {

        }
    }

}
