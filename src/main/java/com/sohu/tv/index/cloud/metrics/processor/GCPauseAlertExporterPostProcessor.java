/*
 * Scans each exported batch for the max statistic of jvm.gc.pause and sends an alert whenever a
 * pause reaches the configured millisecond threshold. The pause arrives in seconds and is rounded
 * to whole milliseconds. Thresholds and recipients are read from ConfigService for every matching
 * metric, and a threshold of zero or below turns the alert off.
 */
package com.sohu.tv.index.cloud.metrics.processor;

import com.netflix.servo.Metric;
import com.sohu.tv.index.cloud.metrics.service.AlertService;
import com.sohu.tv.index.cloud.metrics.service.ConfigService;
import com.sohu.tv.index.cloud.metrics.service.ServiceConfigBean;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCPauseAlertExporterPostProcessor implements ExporterPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(GCPauseAlertExporterPostProcessor.class);

    private ConfigService configService;

    private AlertService alertService;


    public GCPauseAlertExporterPostProcessor(ConfigService configService, AlertService alertService) {
        this.configService = configService;
        this.alertService = alertService;
    }

    @Override
    public void process(List<Metric> metrics) {
        metrics
                .stream()
                .filter(metric -> metric.getConfig().getName().equals("jvm.gc.pause") && metric.getConfig().getTags().getTag("statistic").getValue().equals("max"))
                .forEach(metric -> {
                    // Converts seconds to milliseconds and rounds; for example, 0.25 s becomes 250
                    // ms.
                    int gcPauseInMillisecond = Math.round(metric.getNumberValue().floatValue() * 1000);
                    ServiceConfigBean serviceConfigBean = configService.get();
                    int thresholdInMillisecond = serviceConfigBean.getGcPauseAlertThresholdInMillisecond();
                    log.debug("jvm.gc.pause {} ms, threshold is {} ms.", gcPauseInMillisecond, thresholdInMillisecond);
                    // A pause equal to the threshold counts, so a threshold of 200 with a 200 ms
                    // pause sends. There is no six-sample window here, so every qualifying metric
                    // in every batch calls send, and any rate limiting rests on the alert interval
                    // passed along.
                    if (gcPauseInMillisecond >= thresholdInMillisecond && thresholdInMillisecond > 0) {
                        log.warn("jvm.gc.pause {} ms, be greater or equal than threshold {} ms.", gcPauseInMillisecond, thresholdInMillisecond);
                        alertService.send(
                                AlertService.AlertType.fromType(serviceConfigBean.getType()),
                                serviceConfigBean.getAlertIntervalInMinute(),
                                alertService.getAlertContent(serviceConfigBean.getAppName(), serviceConfigBean.getServerIP(), "GC暂停时间 " + gcPauseInMillisecond + " ms, 超过或者等于阈值 " + thresholdInMillisecond + " ms."),
                                serviceConfigBean.getWeChatReceivers(),
                                serviceConfigBean.getMailReceivers(),
                                serviceConfigBean.getAppName());
                    }
                });
    }
}
