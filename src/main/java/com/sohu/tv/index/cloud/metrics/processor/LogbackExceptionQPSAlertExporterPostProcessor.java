/*
 * Sums every logback.exception value in a batch and alerts only after six counted batches in a row
 * have met the configured threshold. circleValue is a ring holding the last six results, and
 * currentPointer is the next slot to write. A batch whose sum is zero or below skips the ring
 * entirely, so it neither advances nor clears it.
 */
package com.sohu.tv.index.cloud.metrics.processor;

import com.netflix.servo.Metric;
import com.sohu.tv.index.cloud.metrics.service.AlertService;
import com.sohu.tv.index.cloud.metrics.service.ConfigService;
import com.sohu.tv.index.cloud.metrics.service.ServiceConfigBean;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackExceptionQPSAlertExporterPostProcessor implements ExporterPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(LogbackExceptionQPSAlertExporterPostProcessor.class);

    /**
     * One flag per counted batch: 1 when the sum met the threshold, 0 otherwise.
     */
    private int[] circleValue = new int[6];

    private int currentPointer = 0;

    private ConfigService configService;

    private AlertService alertService;

    public LogbackExceptionQPSAlertExporterPostProcessor(ConfigService configService, AlertService alertService) {
        this.configService = configService;
        this.alertService = alertService;
    }

    @Override
    public void process(List<Metric> metrics) {
        Double logbackExceptionQPS = metrics
                                    .stream()
                                    .filter(metric -> metric.getConfig().getName().equals("logback.exception"))
                                    .mapToDouble(m->m.getNumberValue().doubleValue())
                                    .sum();
        log.debug("LogbackExceptionQPS ={}", logbackExceptionQPS);
        if (logbackExceptionQPS > 0) {
            // Wraps the pointer before use, so a 6 left by the last increment becomes 0 and slots
            // run from 0 to 5.
            currentPointer = currentPointer % circleValue.length;
            ServiceConfigBean serviceConfigBean = configService.get();
            int threshold = serviceConfigBean.getLogbackExceptionQPSAlertThreshold();
            if (logbackExceptionQPS >= threshold && threshold > 0) {
                circleValue[currentPointer] = 1;
                // The check runs only when slot 0 is written. Starting from an empty ring, hits
                // fill slots 0 to 5, and the seventh consecutive hit, back at slot 0, finds the
                // ring full and sends; after that, a send can happen at most once every six
                // counted batches.
                if (currentPointer == 0 && Arrays.stream(circleValue).allMatch(value -> value == 1)) {
                    log.warn("LogbackExceptionQPS {}, be greater or equal than {}", logbackExceptionQPS, threshold);
                    alertService.send(
                            AlertService.AlertType.fromType(serviceConfigBean.getType()),
                            serviceConfigBean.getAlertIntervalInMinute(),
                            alertService.getAlertContent(serviceConfigBean.getAppName(), serviceConfigBean.getServerIP(), "logback异常QPS " + logbackExceptionQPS
                            + ", 超过或者等于阈值 " + threshold),
                            serviceConfigBean.getWeChatReceivers(),
                            serviceConfigBean.getMailReceivers(),
                            serviceConfigBean.getAppName());
                }
            } else {
                // A miss, or a threshold of zero or below, clears this slot, so no alert can fire
                // until the slot is set again six counted batches later.
                circleValue[currentPointer] = 0;
            }
            currentPointer ++;
        }
    }
}
