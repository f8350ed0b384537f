package com.sohu.tv.index.cloud.metrics.hystrix;

import com.netflix.hystrix.Hystrix;
import com.netflix.hystrix.strategy.HystrixPlugins;

import javax.annotation.PostConstruct;

import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnJava;
import org.springframework.cloud.netflix.hystrix.HystrixAutoConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * Active only on Java 8 or newer with both Hystrix and actuator health classes present.
 */
@Configuration
@ConditionalOnJava(ConditionalOnJava.JavaVersion.EIGHT)
@ConditionalOnClass(value = {Hystrix.class, HealthIndicator.class})
@AutoConfigureAfter(HystrixAutoConfiguration.class)
public class HystrixCloudMetricsAutoConfiguration {

    @PostConstruct
    public void init() {
        // Hystrix holds one metrics publisher per JVM; registering when one is already set throws
        // IllegalStateException. It may already be this publisher, loaded by Hystrix from the system
        // property that SohuAtlasMetricsAutoConfiguration sets, or registered by an earlier context.
        try {
            HystrixPlugins.getInstance().registerMetricsPublisher(HystrixCloudMetricsPublisher.getInstance());
        } catch (IllegalStateException e) {
            if (!(HystrixPlugins.getInstance().getMetricsPublisher() instanceof HystrixCloudMetricsPublisher)) {
                throw e;
            }
        }
    }
}
