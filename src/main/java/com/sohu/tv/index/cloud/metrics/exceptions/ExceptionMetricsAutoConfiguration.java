/*
 * Counts logged exceptions through a logback appender on the root logger: init() runs after the
 * registry is injected and attaches the appender, and shutdown() detaches it when the context
 * closes. The casts assume SLF4J is bound to logback.
 */
package com.sohu.tv.index.cloud.metrics.exceptions;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.netflix.spectator.api.Counter;
import com.netflix.spectator.api.Registry;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;

/**
 * 统计日志中记录的异常：每条带异常的logback日志使logback.exception计数加一
 */
@Configuration
@ConditionalOnClass(name = "ch.qos.logback.classic.LoggerContext")
public class ExceptionMetricsAutoConfiguration {

    public static final String METRIC_NAME = "logback.exception";

    @Autowired
    private Registry registry;

    private ExceptionCountingAppender appender;

    @PostConstruct
    public void init() {
        // Attached to the root logger after Boot has configured logback, so every logger reaches it.
        appender = new ExceptionCountingAppender(registry.counter(METRIC_NAME));
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The context must be set before start(), and start() must run before the appender is
        // attached, since logback drops events sent to an appender that is not started.
        appender.setContext(loggerContext);
        appender.setName(METRIC_NAME);
        appender.start();
        loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
    }

    @PreDestroy
    public void shutdown() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Detached before stop(), so no event reaches a stopped appender; from here on exceptions
        // go uncounted.
        loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender(appender);
        appender.stop();
    }

    static class ExceptionCountingAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

        private final Counter counter;

        ExceptionCountingAppender(Counter counter) {
            this.counter = counter;
        }

        @Override
        protected void append(ILoggingEvent event) {
            // Only events carrying a throwable count, whatever their level.
            if (event.getThrowableProxy() != null) {
                counter.increment();
            }
        }
    }
}
