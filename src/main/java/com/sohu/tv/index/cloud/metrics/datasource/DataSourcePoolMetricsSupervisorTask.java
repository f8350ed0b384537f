/*
 * Copies the current value of each data source pool metric into a Spectator gauge named by
 * metricName and tagged with the metric's name as id. The map holds one gauge per metric name; the
 * constructor fills it and run(), which the scheduler calls repeatedly, extends it.
 */
package com.sohu.tv.index.cloud.metrics.datasource;

import com.netflix.spectator.api.Gauge;
import com.netflix.spectator.api.Registry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.endpoint.DataSourcePublicMetrics;
import org.springframework.boot.actuate.metrics.Metric;

/**
 * 定时将数据源连接池度量同步到Spectator的Gauge中
 */
public class DataSourcePoolMetricsSupervisorTask implements Runnable {

    private DataSourcePublicMetrics dataSourcePublicMetrics;

    private Map<String, Gauge> idGaugeMap;

    private String metricName;

    private Registry registry;

    /**
     * 为每个数据源度量注册一个以metricName命名、以度量名称为id标签的Gauge
     */
    public DataSourcePoolMetricsSupervisorTask(String metricName, DataSourcePublicMetrics dataSourcePublicMetrics, Registry registry) {
        // One gauge is registered per metric name present now. A name that appears later (a lazy
        // pool reports nothing until it starts) gets its gauge in run().
        this.dataSourcePublicMetrics = dataSourcePublicMetrics;
        this.metricName = metricName;
        this.registry = registry;
        idGaugeMap = new HashMap<>();
        for (Metric metric : dataSourcePublicMetrics.metrics()) {
            idGaugeMap.put(metric.getName(),
                    registry.gauge(metricName, "id", metric.getName()));
        }
    }

    @Override
    public void run() {
        Collection<Metric<?>> metrics = dataSourcePublicMetrics.metrics();
        for (Metric metric : metrics) {
            // Values are converted to double. For example, a metric datasource.primary.active
            // reporting 3 sets the dataSourceMetrics gauge with id=datasource.primary.active to
            // 3.0.
            idGaugeMap.computeIfAbsent(metric.getName(), name -> registry.gauge(metricName, "id", name))
                    .set(metric.getValue().doubleValue());
        }
    }
}
