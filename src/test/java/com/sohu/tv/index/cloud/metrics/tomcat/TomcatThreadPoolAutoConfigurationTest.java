/*
 * Boots the app with an embedded web server on a free port and the metrics Tomcat pool enabled,
 * then sends one request to a handler that reports its own thread. It checks that the connector's
 * worker threads and the MetricsThreadPoolExecutor behind them follow the server.workers settings.
 * The timer should be named after METRICS_NAME, and the slow request should be counted as a
 * timeout.
 */
package com.sohu.tv.index.cloud.metrics.tomcat;

import static org.assertj.core.api.Assertions.assertThat;

import com.netflix.servo.monitor.BasicTimer;
import com.sohu.tv.index.cloud.metrics.threads.MetricsThreadPoolExecutor;
import com.sohu.tv.index.cloud.metrics.util.ReflectUtil;

import org.apache.tomcat.util.threads.TaskQueue;
import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

public class TomcatThreadPoolAutoConfigurationTest {

    @Test
    public void connectorRunsOnTheMetricsPoolSizedByTheWorkersSettings() throws Exception {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
                .properties("server.port=0", "server.workers.max-threads=3", "server.workers.min-spare-threads=2",
                        "server.workers.queue-capacity=5", "server.workers.daemon=false",
                        "server.workers.thread-priority=7", "server.workers.timeout-millis=100")
                .run()) {
            // Port 0 picks a free port, which Spring Boot then publishes as local.server.port.
            String url = "http://localhost:" + context.getEnvironment().getProperty("local.server.port");
            String worker = new RestTemplate().getForObject(url + "/worker", String.class);
            assertThat(worker).matches("http-nio-.+-exec2-\\d+ daemon=false priority=7");

            MetricsThreadPoolExecutor executor = (MetricsThreadPoolExecutor) context
                    .getBean(TomcatThreadPoolAutoConfiguration.class).getWorkers();
            // min-spare-threads 2 sets the core size and max-threads 3 the maximum. The queue is
            // empty once the request is done, so all 5 places remain.
            assertThat(executor.getCorePoolSize()).isEqualTo(2);
            assertThat(executor.getMaximumPoolSize()).isEqualTo(3);
            assertThat(((TaskQueue) executor.getQueue()).remainingCapacity()).isEqualTo(5);
            BasicTimer timer = ReflectUtil.getFieldObject(executor, MetricsThreadPoolExecutor.class, "timer");
            assertThat(timer.getConfig().getName()).isEqualTo(TomcatThreadPoolAutoConfiguration.METRICS_NAME);
            // The handler's 150 ms exceeds the 100 ms limit. The counter is polled for up to 1 s
            // because it may be updated after the client already has its answer.
            for (int i = 0; i < 50 && executor.getTimeoutCounter().getValue().longValue() < 1; i++) {
                Thread.sleep(20);
            }
            assertThat(timer.getCount()).isGreaterThanOrEqualTo(1);
            assertThat(executor.getTimeoutCounter().getValue().longValue()).isEqualTo(1);
        }
    }

    @Configuration
    @EnableAutoConfiguration
    @EnableTomcatThreadPool
    @RestController
    static class App {
        @GetMapping("/worker")
        public String worker() throws InterruptedException {
            Thread.sleep(150);
            Thread thread = Thread.currentThread();
            return thread.getName() + " daemon=" + thread.isDaemon() + " priority=" + thread.getPriority();
        }
    }
}
