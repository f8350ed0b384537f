/*
 * Spring configuration that applies on Java 8 when Spectator and the actuator Exporter are on the
 * classpath. Once the application has started, it registers the JVM memory meters, adds the
 * registry to Spectator's global registry and starts GC logging. The heap pool list is a bean, so
 * the runner works with the same list instance that CloudJmx fills.
 */
package com.sohu.tv.index.cloud.metrics.jvm;

import com.netflix.spectator.api.Registry;
import com.netflix.spectator.api.Spectator;
import com.netflix.spectator.gc.GcLogger;

import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnJava;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@ConditionalOnJava(ConditionalOnJava.JavaVersion.EIGHT)
@Configuration
@ConditionalOnClass(name = { "com.netflix.spectator.api.Registry", "org.springframework.boot.actuate.metrics.export.Exporter" })
@EnableConfigurationProperties(JvmMetricsProperties.class)
public class JvmMetricsAutoConfiguration {

    @Autowired
    private JvmMetricsProperties jvmMetricsProperties;

    @Autowired
    private Environment environment;

    @Bean
    public List<MemoryPoolMXBean> cloudMetricHeapMbeans() { return new ArrayList<>(3); }

    @Bean
    public CommandLineRunner registerExtMetrics(Registry registry, List<MemoryPoolMXBean> cloudMetricHeapMbeans){
        // Runs after the context has started, so the registry bean is ready before any meter is
        // registered on it.
        return (String... args) -> {
            CloudJmx.registerStandardMXBeans(registry, environment, cloudMetricHeapMbeans);
            Spectator.globalRegistry().add(registry);
            GcLogger gc = new GcLogger();
            gc.start(null);
        };

    }
}
