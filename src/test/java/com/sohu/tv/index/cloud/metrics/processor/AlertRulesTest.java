/*
 * Runs the alert post-processors against one shared Spring context whose poller and alert
 * endpoints are LocalServers. It checks, from the alert forms LocalServers records, when an alert
 * is sent and what it says. Before each test the thresholds are set on the fake poller, pulled
 * into ConfigService and the recorded alerts cleared, so each test starts from the same config and
 * an empty list. Servo Metric objects stamped with the current time are passed to process()
 * directly.
 */
package com.sohu.tv.index.cloud.metrics.processor;

import static org.assertj.core.api.Assertions.assertThat;

import com.netflix.servo.Metric;
import com.netflix.servo.monitor.MonitorConfig;
import com.sohu.tv.index.cloud.metrics.LocalServers;
import com.sohu.tv.index.cloud.metrics.atlas.EnableIndexAtlas;
import com.sohu.tv.index.cloud.metrics.service.AlertService;
import com.sohu.tv.index.cloud.metrics.service.ConfigService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

public class AlertRulesTest {

    private static LocalServers servers;
    private static ConfigurableApplicationContext context;
    private static ConfigService configService;
    private static AlertService alertService;

    @BeforeClass
    public static void start() throws Exception {
        servers = new LocalServers();
        context = new SpringApplicationBuilder(App.class).web(false).properties(servers.properties()).run();
        configService = context.getBean(ConfigService.class);
        alertService = context.getBean(AlertService.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
        servers.close();
    }

    @Before
    public void thresholds() {
        // mail and WeChat; tomcat 50%, memory 70%, 10 exceptions a second, GC pause 100 ms
        configure(0, 50, 70, 10, 100);
    }

    /**
     * The poller's answer is changed first, then getServiceConfigBean makes ConfigService fetch
     * it. Alerts are cleared last so nothing sent before the new config is counted.
     */
    private static void configure(int alertType, int tomcat, int memory, int logbackQps, int gcPause) {
        servers.config(alertType, tomcat, memory, logbackQps, gcPause);
        configService.getServiceConfigBean();
        servers.alerts.clear();
    }

    /**
     * Tags come as alternating key and value arguments, so their count must be even.
     */
    private static Metric metric(String name, double value, String... tags) {
        MonitorConfig.Builder config = MonitorConfig.builder(name);
        for (int i = 0; i < tags.length; i += 2) {
            config.withTag(tags[i], tags[i + 1]);
        }
        return new Metric(config.build(), System.currentTimeMillis(), value);
    }

    private static void repeat(ExporterPostProcessor processor, int times, Metric... metrics) {
        for (int i = 0; i < times; i++) {
            processor.process(Arrays.asList(metrics));
        }
    }

    @Test
    public void gcPauseMaxAlertsAtTheThresholdWithTheAlertForm() {
        GCPauseAlertExporterPostProcessor processor = context.getBean(GCPauseAlertExporterPostProcessor.class);
        // The max statistic is read as seconds, so 0.099 is 99 ms, below the 100 ms threshold. The
        // totalTime of 5.0 must not trigger anything.
        processor.process(Arrays.asList(metric("jvm.gc.pause", 0.099, "statistic", "max"),
                metric("jvm.gc.pause", 5.0, "statistic", "totalTime")));
        assertThat(servers.alerts).isEmpty();

        // 0.1 s is 100 ms, equal to the threshold, and that is enough for an alert.
        processor.process(Arrays.asList(metric("jvm.gc.pause", 0.1, "statistic", "max")));
        assertThat(servers.alerts).hasSize(1);
        Map<String, String> form = servers.alerts.get(0);
        // The akey field is expected to be the mail receivers followed directly by the app name.
        assertThat(form).containsEntry("type", "0").containsEntry("wx", "wx-ops")
                .containsEntry("mail", "ops@example.com").containsEntry("interval", "5")
                .containsEntry("title", "cloud-metrics-alert").containsEntry("akey", "ops@example.comtest-app");
        assertThat(form.get("mess")).contains("test-app", "GC暂停时间 100 ms", "阈值 100 ms");
    }

    @Test
    public void silentOrZeroThresholdSendsNothing() {
        GCPauseAlertExporterPostProcessor processor = context.getBean(GCPauseAlertExporterPostProcessor.class);
        configure(AlertService.AlertType.SILENT.getType(), 50, 70, 10, 100);
        processor.process(Arrays.asList(metric("jvm.gc.pause", 1.0, "statistic", "max")));
        configure(0, 50, 70, 10, 0);
        processor.process(Arrays.asList(metric("jvm.gc.pause", 1.0, "statistic", "max")));
        assertThat(servers.alerts).isEmpty();
    }

    @Test
    public void memoryAlertNeedsAFullRunOfSixAndAMissClearsItsSlot() {
        MemoryUsageAlertExporterPostProcessor processor = new MemoryUsageAlertExporterPostProcessor(configService,
                alertService);
        // 700 of 1000 live data is exactly the 70% threshold and counts as a hit, while 699 falls
        // just below and counts as a miss.
        Metric max = metric("jvm.gc.maxDataSize", 1000);
        Metric hit = metric("jvm.gc.liveDataSize", 700);
        Metric miss = metric("jvm.gc.liveDataSize", 699);

        repeat(processor, 3, max, hit);
        repeat(processor, 1, max, miss);
        repeat(processor, 3, max, hit);
        // Three hits, a miss and three more hits must not alert.
        assertThat(servers.alerts).isEmpty();

        // After twelve calls, eight of them hits since the miss, still no alert is expected. The
        // thirteenth call sends one, reported as 70%.
        repeat(processor, 5, max, hit);
        assertThat(servers.alerts).isEmpty();
        repeat(processor, 1, max, hit);
        assertThat(servers.alerts).hasSize(1);
        assertThat(servers.alerts.get(0).get("mess")).contains("使用率 70%");
    }

    @Test
    public void tomcatUsageAlertsAfterSevenHitsAndNotWithAZeroThreshold() {
        TomcatThreadPoolUsageAlertExporterPostProcessor processor =
                new TomcatThreadPoolUsageAlertExporterPostProcessor(configService, alertService);
        // 0.5 is 50%, equal to the threshold. Six calls stay silent and the seventh alerts.
        repeat(processor, 6, metric("workerPoolUsedRate", 0.5));
        assertThat(servers.alerts).isEmpty();
        repeat(processor, 1, metric("workerPoolUsedRate", 0.5));
        assertThat(servers.alerts).hasSize(1);
        assertThat(servers.alerts.get(0).get("mess")).contains("tomcat线程池使用率 50%");

        // With the tomcat threshold at 0, even fourteen calls at 100% must send nothing.
        configure(0, 0, 70, 10, 100);
        repeat(processor, 14, metric("workerPoolUsedRate", 1.0));
        assertThat(servers.alerts).isEmpty();
    }

    @Test
    public void logbackExceptionQpsSumsEveryExceptionMetric() {
        LogbackExceptionQPSAlertExporterPostProcessor processor =
                new LogbackExceptionQPSAlertExporterPostProcessor(configService, alertService);
        // The values of every logback.exception metric in one call are summed. 6 + 3.9 = 9.9 stays
        // under 10 for all seven calls, while 6 + 4 = 10.0 reaches it and alerts on the seventh.
        List<Metric> belowThreshold = Arrays.asList(metric("logback.exception", 6), metric("logback.exception", 3.9));
        for (int i = 0; i < 7; i++) {
            processor.process(belowThreshold);
        }
        assertThat(servers.alerts).isEmpty();

        repeat(processor, 7, metric("logback.exception", 6), metric("logback.exception", 4));
        assertThat(servers.alerts).hasSize(1);
        assertThat(servers.alerts.get(0).get("mess")).contains("logback异常QPS 10.0");
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableIndexAtlas
    static class App {
    }
}
