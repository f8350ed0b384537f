/*
 * Adapts a c3p0 ComboPooledDataSource to Spring Boot's pool metadata, so actuator datasource
 * metrics can report its busy, maximum and minimum connection counts.
 */
package com.sohu.tv.index.cloud.metrics.datasource.metadata;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.jdbc.metadata.AbstractDataSourcePoolMetadata;

/**
 * @描述: ComboPooledDataSource提供者
 */
public class ComboPooledDataSourceMetadata extends AbstractDataSourcePoolMetadata<ComboPooledDataSource> {
    
    private Logger logger = LoggerFactory.getLogger(getClass());

    public ComboPooledDataSourceMetadata(ComboPooledDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public Integer getActive() {
        // If reading the busy count throws a SQLException, the error is logged and 0 is reported,
        // so the exception never reaches the metrics reader.
        int result = 0;
        try {
            // Counts busy connections of the default user only.
            result = getDataSource().getNumBusyConnectionsDefaultUser();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Integer getMax() {
        return getDataSource().getMaxPoolSize();
    }

    @Override
    public Integer getMin() {
        return getDataSource().getMinPoolSize();
    }

    @Override
    public String getValidationQuery() {
        // 没有提供此值
        return null;
    }

}
