/*
 * Boots a non-web app against LocalServers with the GC pause threshold set to 1500 ms by property,
 * then checks how poller answers change ConfigService's config. A refresh is forced through the
 * ConfigService MBean or by calling getServiceConfigBean directly. A good answer should be copied
 * in, a failed one should leave the values as they were, and a partial one should be taken only up
 * to the missing field.
 */
package com.sohu.tv.index.cloud.metrics.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.sohu.tv.index.cloud.metrics.LocalServers;
import com.sohu.tv.index.cloud.metrics.atlas.EnableIndexAtlas;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

public class ConfigServiceTest {

    private static LocalServers servers;
    private static ConfigurableApplicationContext context;
    private static ConfigService configService;
    private static String startConfig;

    @BeforeClass
    public static void start() throws Exception {
        servers = new LocalServers();
        context = new SpringApplicationBuilder(App.class).web(false).properties(servers.properties())
                .properties("cloud-metrics.alert.jvm-gc-pause.threshold-in-millisecond=1500")
                .run();
        configService = context.getBean(ConfigService.class);
        // Captured once in start, before any test changes the poller's answer, so the startup
        // values can be checked whatever order the tests run in.
        startConfig = configService.get().toString();
    }

    @AfterClass
    public static void stop() {
        context.close();
        servers.close();
    }

    @Test
    public void startsSilentOnTheSettingsThenTakesThePollersAnswerOverJmx() throws Exception {
        assertThat(startConfig).contains("appName=test-app", "type=-1", "gcPauseAlertThresholdInMillisecond=1500",
                "memoryUsageAlertThresholdPercent=70");

        // The reference is taken before the refresh and read afterwards, so the same bean is
        // expected to be updated in place.
        ServiceConfigBean config = configService.get();

        servers.config(1, 40, 60, 5, 200);
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        // Finds the bean by its type=ConfigService key in any domain and uses the first match.
        // invoke takes null for both the arguments and the signature of this no-argument
        // operation.
        ObjectName name = mbeanServer.queryNames(new ObjectName("*:type=ConfigService,*"), null).iterator().next();
        mbeanServer.invoke(name, "getServiceConfigBean", null, null);

        assertThat(config.getType()).isEqualTo(1);
        assertThat(config.getAlertIntervalInMinute()).isEqualTo(5);
        assertThat(config.getMailReceivers()).isEqualTo("ops@example.com");
        assertThat(config.getWeChatReceivers()).isEqualTo("wx-ops");
        assertThat(config.getTomcatThreadPoolUsageAlertThresholdPercent()).isEqualTo(40);
        assertThat(config.getMemoryUsageAlertThresholdPercent()).isEqualTo(60);
        assertThat(config.getLogbackExceptionQPSAlertThreshold()).isEqualTo(5);
        assertThat(config.getGcPauseAlertThresholdInMillisecond()).isEqualTo(200);
    }

    @Test
    public void keepsTheLastGoodValuesWhenThePollerFails() {
        servers.config(1, 40, 60, 5, 200);
        configService.getServiceConfigBean();

        // A reply with code 500 must not change anything, so the tomcat threshold stays at the 40
        // just set.
        servers.pollerReply = "{\"code\":500,\"msg\":\"down\"}";
        configService.getServiceConfigBean();
        assertThat(configService.get().getTomcatThreadPoolUsageAlertThresholdPercent()).isEqualTo(40);

        // the memory threshold is missing: what comes before it is taken, the rest kept
        servers.config(2, 45, 65, 6, 300);
        servers.pollerReply = servers.pollerReply.replace("\"memoryUsageAlertThresholdPercent\":65,", "");
        configService.getServiceConfigBean();
        ServiceConfigBean config = configService.get();
        assertThat(config.getType()).isEqualTo(2);
        assertThat(config.getTomcatThreadPoolUsageAlertThresholdPercent()).isEqualTo(45);
        // From the reply 2, 45, 65, 6, 300, only type 2 and tomcat 45 are taken. Memory 60,
        // logback 5 and GC pause 200 remain from the earlier reply.
        assertThat(config.getMemoryUsageAlertThresholdPercent()).isEqualTo(60);
        assertThat(config.getLogbackExceptionQPSAlertThreshold()).isEqualTo(5);
        assertThat(config.getGcPauseAlertThresholdInMillisecond()).isEqualTo(200);
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableIndexAtlas
    static class App {
    }
}
