/*
 * Watches the first workerPoolUsedRate metric in each batch, a fraction between 0 and 1, and
 * alerts when six counted batches in a row are at or above the configured percent. It uses the
 * same six-slot ring as the other usage processors. A rate that is absent or truncates to 0%
 * leaves the ring untouched.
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

public class TomcatThreadPoolUsageAlertExporterPostProcessor implements ExporterPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(TomcatThreadPoolUsageAlertExporterPostProcessor.class);

    private int[] circleValue = new int[6];

    private int currentPointer = 0;

    private ConfigService configService;

    private AlertService alertService;

    public TomcatThreadPoolUsageAlertExporterPostProcessor(ConfigService configService, AlertService alertService) {
        this.configService = configService;
        this.alertService = alertService;
    }


    @Override
    public void process(List<Metric> metrics) {
        Optional<Metric> workerPoolUsedRateMetric = metrics
                .stream()
                .filter(metric -> metric.getConfig().getName().equals("workerPoolUsedRate"))
                .findFirst();
        float workerPoolUsedRate = workerPoolUsedRateMetric.map(metric -> metric.getNumberValue().floatValue()).orElseGet(() -> 0F);
        // Truncates toward zero; for example, 0.876 gives 87, and any rate below 0.01 gives 0,
        // which is skipped below.
        int usagePercent = (int) (workerPoolUsedRate * 100);
        log.debug("Tomcat workerPoolUsedRate {}%", usagePercent);
        if (usagePercent > 0) {
            // Wraps the pointer left at 6 by the last increment back to slot 0.
            currentPointer = currentPointer % circleValue.length;
            ServiceConfigBean serviceConfigBean = configService.get();
            int thresholdPercent = serviceConfigBean.getTomcatThreadPoolUsageAlertThresholdPercent();
            if (usagePercent >= thresholdPercent && thresholdPercent > 0) {
                circleValue[currentPointer] = 1;
                // Sends only when slot 0 is written and all six slots are hits, which means the
                // seventh consecutive hit from an empty ring and then at most every six counted
                // batches.
                if (currentPointer == 0 && Arrays.stream(circleValue).allMatch(value -> value == 1)) {
                    log.warn("Tomcat workerPoolUsedRate {}%, be greater or equal than {}%", usagePercent, thresholdPercent);
                    alertService.send(
                            AlertService.AlertType.fromType(serviceConfigBean.getType()),
                            serviceConfigBean.getAlertIntervalInMinute(),
                            alertService.getAlertContent(serviceConfigBean.getAppName(), serviceConfigBean.getServerIP(), "tomcat线程池使用率 " + usagePercent + "%"
                                    + ", 超过或者等于阈值 " + thresholdPercent + "%"),
                            serviceConfigBean.getWeChatReceivers(),
                            serviceConfigBean.getMailReceivers(),
                            serviceConfigBean.getAppName());
                }
            } else {
                // A miss, or a threshold of zero or below, clears the slot; the next alert needs
                // this slot to become a hit again six counted batches later.
                circleValue[currentPointer] = 0;
            }
            currentPointer ++;
        }
    }
}
