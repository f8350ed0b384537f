/*
 * Alerts on old-generation occupancy. From each batch it takes the first jvm.gc.liveDataSize and
 * jvm.gc.maxDataSize values, turns them into a whole percentage and records in a six-slot ring
 * whether that percentage met the configured threshold. An alert is sent only when the ring is all
 * hits at the moment slot 0 is written. Batches without a positive maxDataSize are ignored and do
 * not touch the ring.
 */
package com.sohu.tv.index.cloud.metrics.processor;

import com.netflix.servo.Metric;
import com.sohu.tv.index.cloud.metrics.service.AlertService;
import com.sohu.tv.index.cloud.metrics.service.ConfigService;
import com.sohu.tv.index.cloud.metrics.service.ServiceConfigBean;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryUsageAlertExporterPostProcessor implements ExporterPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(MemoryUsageAlertExporterPostProcessor.class);

    private int[] circleValue = new int[6];

    private int currentPointer = 0;

    private ConfigService configService;

    private AlertService alertService;

    public MemoryUsageAlertExporterPostProcessor(ConfigService configService, AlertService alertService) {
        this.configService = configService;
        this.alertService = alertService;
    }


    @Override
    public void process(List<Metric> metrics) {
        Optional<Metric> maxDataSizeMetric = metrics
                .stream()
                .filter(metric -> metric.getConfig().getName().equals("jvm.gc.maxDataSize"))
                .findFirst();
        // A missing maxDataSize becomes 0, which skips the check below and so also avoids a
        // division by zero.
        long maxDataSize = maxDataSizeMetric.map(metric -> metric.getNumberValue().longValue()).orElseGet(() -> 0L);
        if (maxDataSize > 0) {
            // A missing liveDataSize counts as 0 and is recorded as a 0% sample.
            long liveDataSize = metrics
                    .stream()
                    .filter(metric -> metric.getConfig().getName().equals("jvm.gc.liveDataSize"))
                    .findFirst()
                    .map(metric -> metric.getNumberValue().longValue()).orElseGet(() -> 0L);

            // Multiplies before dividing and truncates; for example, 850 of 1000 gives 85, and 999
            // of 1000 gives 99.
            int usagePercent = (int) (liveDataSize * 100 / maxDataSize);
            log.debug("Heap oldGen usage liveDataSize {}, usagePercent {}%", liveDataSize, usagePercent);

            // Wraps the pointer so it always indexes slots 0 to 5.
            currentPointer = currentPointer % circleValue.length;
            ServiceConfigBean serviceConfigBean = configService.get();
            int thresholdPercent = serviceConfigBean.getMemoryUsageAlertThresholdPercent();
            if (usagePercent >= thresholdPercent && thresholdPercent > 0) {
                circleValue[currentPointer] = 1;
                // As in the other ring processors, the first alert comes on the seventh
                // consecutive hit, when slot 0 is written again, and after that at most once every
                // six counted batches.
                if (currentPointer == 0 && Arrays.stream(circleValue).allMatch(value -> value == 1)) {
                    log.warn("Heap oldGen usage {}%, be greater or equal than {}%", usagePercent, thresholdPercent);
                    alertService.send(
                            AlertService.AlertType.fromType(serviceConfigBean.getType()),
                            serviceConfigBean.getAlertIntervalInMinute(),
                            alertService.getAlertContent(serviceConfigBean.getAppName(), serviceConfigBean.getServerIP(), "oldGen存活对象大小 " + liveDataSize + " 使用率 " + usagePercent + "%, 超过或者等于阈值 " + thresholdPercent
                                    + "%"),
                            serviceConfigBean.getWeChatReceivers(),
                            serviceConfigBean.getMailReceivers(),
                            serviceConfigBean.getAppName());
                }
            } else {
                // A sample below the threshold, or any sample when the threshold is zero or below,
                // clears the slot and blocks alerts until that slot is a hit again.
                circleValue[currentPointer] = 0;
            }
            currentPointer ++;
        }
    }
}
