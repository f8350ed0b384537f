/*
 * When the application's DataSource is a sharding-jdbc ShardingDataSource, makes each shard's
 * connection pool visible in Spring Boot's datasource public metrics, which otherwise only sees
 * DataSource beans. One nested configuration per pool library (Tomcat JDBC, HikariCP, DBCP2, c3p0)
 * is active when that library is on the classpath. Each runs the same steps at startup: read the
 * private shardingContext, copy the private providers list, append a provider per shard pool of
 * its type, write the list back, re-run initialize, then call addShardPools. Each run starts from
 * the providers list as any earlier run left it.
 */
package com.sohu.tv.index.cloud.metrics.datasource.metadata;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.sohu.tv.index.cloud.metrics.util.ReflectUtil;
import com.zaxxer.hikari.HikariDataSource;

import io.shardingjdbc.core.jdbc.core.ShardingContext;
import io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.DataSourcePublicMetrics;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jdbc.metadata.CommonsDbcp2DataSourcePoolMetadata;
import org.springframework.boot.autoconfigure.jdbc.metadata.DataSourcePoolMetadata;
import org.springframework.boot.autoconfigure.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.boot.autoconfigure.jdbc.metadata.DataSourcePoolMetadataProviders;
import org.springframework.boot.autoconfigure.jdbc.metadata.HikariDataSourcePoolMetadata;
import org.springframework.boot.autoconfigure.jdbc.metadata.TomcatDataSourcePoolMetadata;
import org.springframework.context.annotation.Configuration;

/**
 * @描述: 使用 sharding-jdbc 时对应metric的提供者
 */
@Configuration
@ConditionalOnClass({ShardingDataSource.class})
public class ShardingDataSourcePoolMetadataProvidersConfiguration {

    /**
     * DataSourcePublicMetrics keeps one pool per DataSource bean, so each shard pool that a provider
     * answers for is added to its metrics under the shard name, e.g. datasource.ds0.active.
     */
    static void addShardPools(DataSourcePublicMetrics dataSourcePublicMetrics, ShardingContext shardingContext,
                              Collection<DataSourcePoolMetadataProvider> providers) {
        // The map is private, so it is fetched by reflection and changed in place rather than
        // through any public method.
        Map<String, DataSourcePoolMetadata> metadataByPrefix = ReflectUtil.getFieldObject(dataSourcePublicMetrics,
                DataSourcePublicMetrics.class, "metadataByPrefix");
        // The composite asks the providers in list order and keeps the first non-null answer, so a
        // shard pool no provider recognises yields null.
        DataSourcePoolMetadataProvider provider = new DataSourcePoolMetadataProviders(providers);
        // Each key is a shard name; because put replaces by key, running this again for the same
        // shard overwrites its entry instead of adding a second one.
        for (Map.Entry<String, DataSource> shard : shardingContext.getShardingRule().getDataSourceMap().entrySet()) {
            DataSourcePoolMetadata metadata = provider.getDataSourcePoolMetadata(shard.getValue());
            // Shards whose pool type no provider answers for are left out of the metrics.
            if (metadata != null) {
                metadataByPrefix.put("datasource." + shard.getKey(), metadata);
            }
        }
    }

    // Active only with Tomcat JDBC on the classpath; adds metadata for the shards whose pool is a
    // Tomcat JDBC DataSource.
    @Configuration
    @ConditionalOnClass(org.apache.tomcat.jdbc.pool.DataSource.class)
    static class TomcatDataSourcePoolMetadataProviderConfiguration {

        @Autowired
        private DataSource dataSource;
        @Autowired
        private DataSourcePublicMetrics dataSourcePublicMetrics;

        @PostConstruct
        public void init() {
            // A plain DataSource bean is left to Spring Boot's own providers; only a
            // ShardingDataSource needs its shards added.
            if(dataSource instanceof ShardingDataSource) {
                ShardingDataSource shardingDataSource = (ShardingDataSource)dataSource;
                // The context is private to ShardingDataSource; if the read yields null, nothing
                // below runs and the metrics stay as Spring Boot built them.
                ShardingContext shardingContext = ReflectUtil.getFieldObject(shardingDataSource, ShardingDataSource.class, "shardingContext");
                if(shardingContext != null) {
                    Collection<DataSource> dataSources = shardingContext.getShardingRule().getDataSourceMap().values();
                    // The provider list of DataSourcePublicMetrics is private too; when another
                    // nested configuration has already run, it holds the providers that run
                    // appended.
                    Collection<DataSourcePoolMetadataProvider> providers = ReflectUtil.getFieldObject(dataSourcePublicMetrics,
                            DataSourcePublicMetrics.class, "providers");
                    // 快照形式
                    List<DataSourcePoolMetadataProvider> providerSnapshot = new ArrayList<>(providers);
                    // Shards of other pool types are skipped here and are handled only by the
                    // nested configuration for their library, if that one is active.
                    for(DataSource item : dataSources) {
                        if(item instanceof org.apache.tomcat.jdbc.pool.DataSource) {
                            // The provider captures item and answers for that shard pool alone.
                            DataSourcePoolMetadataProvider provider = new DataSourcePoolMetadataProvider() {
                                @Override
                                public DataSourcePoolMetadata getDataSourcePoolMetadata(DataSource dataSource) {
                                    return dataSource == item ? new TomcatDataSourcePoolMetadata((org.apache.tomcat.jdbc.pool.DataSource)item) : null;
                                }
                            };
                            // New providers go after the existing ones, so the providers already
                            // in the list are asked first.
                            providerSnapshot.add(provider);
                        }
                    }
                    // The field must be replaced before initialize() runs again; that call
                    // rebuilds the metrics of the DataSource beans from the provider list. The
                    // shard pools are no beans, so addShardPools adds them after it.
                    ReflectUtil.setFieldObject(dataSourcePublicMetrics, DataSourcePublicMetrics.class, "providers", providerSnapshot);
                    dataSourcePublicMetrics.initialize();
                    // The full snapshot is passed, so shards handled by an earlier nested
                    // configuration are added again along with this one's.
                    addShardPools(dataSourcePublicMetrics, shardingContext, providerSnapshot);
                }
            }
        }
    }


    // Same steps as the Tomcat configuration for HikariCP shard pools, wrapped in Spring Boot's
    // HikariDataSourcePoolMetadata.
    @Configuration
    @ConditionalOnClass({HikariDataSource.class})
    static class HikariDataSourcePoolMetadataProviderConfiguration {

        @Autowired
        private DataSource dataSource;
        @Autowired
        private DataSourcePublicMetrics dataSourcePublicMetrics;

        @PostConstruct
        public void init() {
            if(dataSource instanceof ShardingDataSource) {
                ShardingDataSource shardingDataSource = (ShardingDataSource)dataSource;
                // A null context leaves the metrics unchanged.
                ShardingContext shardingContext = ReflectUtil.getFieldObject(shardingDataSource, ShardingDataSource.class, "shardingContext");
                if(shardingContext != null) {
                    Collection<DataSource> dataSources = shardingContext.getShardingRule().getDataSourceMap().values();
                    Collection<DataSourcePoolMetadataProvider> providers = ReflectUtil.getFieldObject(dataSourcePublicMetrics,
                            DataSourcePublicMetrics.class, "providers");
                    // 快照形式
                    List<DataSourcePoolMetadataProvider> providerSnapshot = new ArrayList<>(providers);
                    for(DataSource item : dataSources) {
                        if(item instanceof HikariDataSource) {
                            DataSourcePoolMetadataProvider provider = new DataSourcePoolMetadataProvider() {
                                @Override
                                public DataSourcePoolMetadata getDataSourcePoolMetadata(DataSource dataSource) {
                                    // Only the captured shard pool gets metadata; every other
                                    // DataSource gets null, so the composite moves on to the next
                                    // provider.
                                    return dataSource == item ? new HikariDataSourcePoolMetadata((HikariDataSource)item) : null;
                                }
                            };
                            providerSnapshot.add(provider);
                        }
                    }
                    ReflectUtil.setFieldObject(dataSourcePublicMetrics, DataSourcePublicMetrics.class, "providers", providerSnapshot);
                    dataSourcePublicMetrics.initialize();
                    addShardPools(dataSourcePublicMetrics, shardingContext, providerSnapshot);
                }
            }
        }
    }

    // Same steps for Apache Commons DBCP2 BasicDataSource shard pools, described by Spring Boot's
    // CommonsDbcp2DataSourcePoolMetadata.
    @Configuration
    @ConditionalOnClass({BasicDataSource.class})
    static class BasicDataSourcePoolMetadataProviderConfiguration {

        @Autowired
        private DataSource dataSource;
        @Autowired
        private DataSourcePublicMetrics dataSourcePublicMetrics;

        @PostConstruct
        public void init() {
            if(dataSource instanceof ShardingDataSource) {
                ShardingDataSource shardingDataSource = (ShardingDataSource)dataSource;
                ShardingContext shardingContext = ReflectUtil.getFieldObject(shardingDataSource, ShardingDataSource.class, "shardingContext");
                if(shardingContext != null) {
                    Collection<DataSource> dataSources = shardingContext.getShardingRule().getDataSourceMap().values();
                    Collection<DataSourcePoolMetadataProvider> providers = ReflectUtil.getFieldObject(dataSourcePublicMetrics,
                            DataSourcePublicMetrics.class, "providers");
                    // 快照形式
                    List<DataSourcePoolMetadataProvider> providerSnapshot = new ArrayList<>(providers);
                    for(DataSource item : dataSources) {
                        if(item instanceof BasicDataSource) {
                            DataSourcePoolMetadataProvider provider = new DataSourcePoolMetadataProvider() {
                                @Override
                                public DataSourcePoolMetadata getDataSourcePoolMetadata(DataSource dataSource) {
                                    // Metadata is created anew on each lookup, wrapping the
                                    // captured pool.
                                    return dataSource == item ? new CommonsDbcp2DataSourcePoolMetadata((BasicDataSource)item) : null;
                                }
                            };
                            providerSnapshot.add(provider);
                        }
                    }
                    // These calls run even when no shard matched, in which case the written list
                    // holds the same providers as the one read.
                    ReflectUtil.setFieldObject(dataSourcePublicMetrics, DataSourcePublicMetrics.class, "providers", providerSnapshot);
                    dataSourcePublicMetrics.initialize();
                    addShardPools(dataSourcePublicMetrics, shardingContext, providerSnapshot);
                }
            }
        }
    }

    // Same steps for c3p0 shard pools, reported through ComboPooledDataSourceMetadata from this
    // package.
    @Configuration
    @ConditionalOnClass({ComboPooledDataSource.class})
    static class ComboPooledDataSourcePoolMetadataProviderConfiguration {

        @Autowired
        private DataSource dataSource;
        @Autowired
        private DataSourcePublicMetrics dataSourcePublicMetrics;

        @PostConstruct
        public void init() {
            if(dataSource instanceof ShardingDataSource) {
                ShardingDataSource shardingDataSource = (ShardingDataSource)dataSource;
                ShardingContext shardingContext = ReflectUtil.getFieldObject(shardingDataSource, ShardingDataSource.class, "shardingContext");
                if(shardingContext != null) {
                    Collection<DataSource> dataSources = shardingContext.getShardingRule().getDataSourceMap().values();
                    Collection<DataSourcePoolMetadataProvider> providers = ReflectUtil.getFieldObject(dataSourcePublicMetrics,
                            DataSourcePublicMetrics.class, "providers");
                    // 快照形式
                    List<DataSourcePoolMetadataProvider> providerSnapshot = new ArrayList<>(providers);
                    for(DataSource item : dataSources) {
                        if(item instanceof ComboPooledDataSource) {
                            DataSourcePoolMetadataProvider provider = new DataSourcePoolMetadataProvider() {
                                @Override
                                public DataSourcePoolMetadata getDataSourcePoolMetadata(DataSource dataSource) {
                                    // The busy count comes from ComboPooledDataSourceMetadata,
                                    // which reports 0 when c3p0 throws a SQLException.
                                    return dataSource == item ? new ComboPooledDataSourceMetadata((ComboPooledDataSource)item) : null;
                                }
                            };
                            providerSnapshot.add(provider);
                        }
                    }
                    ReflectUtil.setFieldObject(dataSourcePublicMetrics, DataSourcePublicMetrics.class, "providers", providerSnapshot);
                    dataSourcePublicMetrics.initialize();
                    addShardPools(dataSourcePublicMetrics, shardingContext, providerSnapshot);
                }
            }
        }
    }

}
