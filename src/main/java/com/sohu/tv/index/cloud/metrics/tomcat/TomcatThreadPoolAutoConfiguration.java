/*
 * Swaps in one shared MetricsThreadPoolExecutor as the worker pool of every Tomcat connector whose
 * protocol handler is an AbstractProtocol, sized from ServerWorkersProperties. customize only
 * registers a connector customizer; when Tomcat later runs it, createExecutor builds the pool on
 * the first call and every later connector gets that same instance. The Environment must already
 * be set by then, because it supplies java.home, user.dir and PID to the executor. getWorkers
 * exposes the pool to other code.
 */
package com.sohu.tv.index.cloud.metrics.tomcat;

import com.sohu.tv.index.cloud.metrics.threads.MetricsThreadPoolExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.ProtocolHandler;
import org.apache.tomcat.util.threads.TaskQueue;
import org.apache.tomcat.util.threads.TaskThreadFactory;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.EndpointWebMvcChildContextConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.embedded.ConfigurableEmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * <p>
 * 自定义线程池配置
 * </p>
 */
@ConditionalOnWebApplication
@Configuration
@ConditionalOnClass(name = "org.apache.tomcat.util.threads.ThreadPoolExecutor")
@EnableConfigurationProperties(value = ServerWorkersProperties.class)
@AutoConfigureBefore(EndpointWebMvcChildContextConfiguration.class)
public class TomcatThreadPoolAutoConfiguration
        implements EmbeddedServletContainerCustomizer, EnvironmentAware, Ordered {
    
    /**
     * Metric name handed to the executor for the metrics it reports.
     */
    public static final String METRICS_NAME = "tomcatWorkers";

    @Autowired
    protected ServerProperties server;

    @Autowired
    private ServerWorkersProperties workerProperties;
    
    /**
     * Volatile so that threads skipping the synchronized block still see the fully built executor.
     */
    private volatile MetricsThreadPoolExecutor executor;
    
    private Environment environment;


    /**
     * Only the first call builds the pool, so thread names come from the first connector's
     * protocol; the protocol argument of later calls is ignored.
     */
    public Executor createExecutor(AbstractProtocol protocol) {

        if (executor == null) {
            synchronized (this) {
                if (executor == null) {
                    // The queue holds up to getQueueCapacity() waiting tasks before the pool
                    // rejects work.
                    TaskQueue taskqueue = new TaskQueue(workerProperties.getQueueCapacity());
                    // protocol name is quoted, strip the surrounding quotes
                    String endpointName = protocol.getName();
                    // For example, a name of "\"http-nio-8080\"" gives threads whose names start
                    // with "http-nio-8080-exec2-".
                    String name = endpointName.substring(1, endpointName.length() - 1);
                    TaskThreadFactory tf = new TaskThreadFactory(name + "-exec2-", workerProperties.isDaemon(),
                            workerProperties.getThreadPriority());
                    // Core size is minSpareThreads and maximum is maxThreads; threads above the
                    // core size end after 60 idle seconds.
                    executor = new MetricsThreadPoolExecutor(workerProperties.getMinSpareThreads(),
                            workerProperties.getMaxThreads(),
                            60, TimeUnit.SECONDS,
                            taskqueue, 
                            tf,
                            workerProperties.getTimeoutMillis(), 
                            METRICS_NAME,
                            environment.getProperty("java.home"),
                            environment.getProperty("user.dir"),
                            environment.getProperty("PID"));
                    // TaskQueue refers back to its parent executor, which can only be set once the
                    // executor exists.
                    taskqueue.setParent(executor);
                }
            }
        }
        return executor;
    }


    @Override
    public void customize(final ConfigurableEmbeddedServletContainer container) {
        // Other container factories are left untouched.
        if (container instanceof TomcatEmbeddedServletContainerFactory) {
            TomcatEmbeddedServletContainerFactory factory = (TomcatEmbeddedServletContainerFactory) container;
            // The lambda runs when Tomcat sets up each connector, not during customize itself.
            factory.addConnectorCustomizers(connector -> {
                final ProtocolHandler handler = connector.getProtocolHandler();
                // Handlers that do not extend AbstractProtocol keep their own executor.
                if (handler instanceof AbstractProtocol) {
                    AbstractProtocol protocol = (AbstractProtocol) handler;
                    protocol.setExecutor(createExecutor(protocol));
                }
            });
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }


    /**
     * Places this customizer at order 0 among the other Ordered customizers.
     */
    @Override
    public int getOrder() {
        return 0;
    }

    /**
     * Null until the first connector has been customized.
     */
    public ThreadPoolExecutor getWorkers() {
        return executor;
    }
}
