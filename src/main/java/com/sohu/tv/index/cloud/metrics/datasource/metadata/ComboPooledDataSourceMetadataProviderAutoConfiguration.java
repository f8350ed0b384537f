/*
 * Registers a metadata provider bean that lets Spring Boot's datasource public metrics describe
 * c3p0 pools through ComboPooledDataSourceMetadata. It is ordered before
 * PublicMetricsAutoConfiguration. It applies only when c3p0 is on the classpath and a
 * DataSourcePublicMetrics bean exists.
 */
package com.sohu.tv.index.cloud.metrics.datasource.metadata;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import javax.sql.DataSource;

import org.springframework.boot.actuate.autoconfigure.PublicMetricsAutoConfiguration;
import org.springframework.boot.actuate.endpoint.DataSourcePublicMetrics;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jdbc.metadata.DataSourcePoolMetadata;
import org.springframework.boot.autoconfigure.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureBefore(PublicMetricsAutoConfiguration.class)
@ConditionalOnBean(DataSourcePublicMetrics.class)
@ConditionalOnClass({ComboPooledDataSource.class})
public class ComboPooledDataSourceMetadataProviderAutoConfiguration {

    @Bean
    public DataSourcePoolMetadataProvider comboPooledDataSourceMetadataProvider() {
        return new DataSourcePoolMetadataProvider() {

            @Override
            public DataSourcePoolMetadata getDataSourcePoolMetadata(DataSource dataSource) {
                // Only c3p0 pools get metadata; for any other DataSource null is returned, so
                // another provider can answer instead.
                if(dataSource instanceof ComboPooledDataSource) {
                    return new ComboPooledDataSourceMetadata((ComboPooledDataSource)dataSource);
                }
                return null;
            }
        };
    }
}
