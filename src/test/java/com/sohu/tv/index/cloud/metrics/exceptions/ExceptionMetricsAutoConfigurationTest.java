/*
 * Checks that only log events carrying an exception raise the logback.exception counter, and that
 * closing the context stops the counting.
 */
package com.sohu.tv.index.cloud.metrics.exceptions;

import static org.assertj.core.api.Assertions.assertThat;

import com.netflix.spectator.api.Counter;
import com.netflix.spectator.api.Registry;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

public class ExceptionMetricsAutoConfigurationTest {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Test
    public void countsEveryLoggedExceptionAndNothingElse() {
        Counter counter;
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).web(false).run()) {
            counter = context.getBean(Registry.class).counter("logback.exception");
            // Measured as a difference, since startup logging may already have counted exceptions.
            long before = counter.count();
            logger.warn("no exception here");
            logger.error("failed", new IllegalStateException("test"));
            // The first argument fills the placeholder and SLF4J takes the trailing exception as
            // the throwable, so this counts too: 2 in all, the warn without one adding nothing.
            logger.info("failed {}", "again", new IllegalArgumentException("test"));
            assertThat(counter.count() - before).isEqualTo(2);
        }
        long closed = counter.count();
        // The appender was detached on close, so this leaves the count as it was.
        logger.error("after close", new IllegalStateException("test"));
        assertThat(counter.count()).isEqualTo(closed);
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableLogExceptionMetrics
    static class App {
    }
}
