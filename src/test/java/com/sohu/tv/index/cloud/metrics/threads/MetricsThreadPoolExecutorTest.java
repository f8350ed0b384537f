/*
 * Exercises MetricsThreadPoolExecutor and WorkersSupervisorTask directly. The first test fills a
 * one-thread pool to check its timer, its timeout, throwable and rejection counters, and that
 * shutdown cancels the supervisor's future. The second holds threads busy on a latch to move the
 * used-thread gauge. It checks that jstack runs through a FakeJdk above 90%, at most once a
 * minute, and only with a pid.
 */
package com.sohu.tv.index.cloud.metrics.threads;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.netflix.servo.monitor.BasicTimer;
import com.sohu.tv.index.cloud.metrics.FakeJdk;
import com.sohu.tv.index.cloud.metrics.util.ReflectUtil;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MetricsThreadPoolExecutorTest {

    /**
     * An interrupt ends the wait and is set again on the thread rather than lost.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Polls every 20 ms, up to 100 times or about 2 s, until both counts match. On timeout it just
     * returns, and the assertions that follow fail.
     */
    private static void waitFor(MetricsThreadPoolExecutor executor, int active, long completed) throws Exception {
        for (int i = 0; i < 100 && (executor.getActiveCount() != active || executor.getCompletedTaskCount() != completed); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void timesTasksAndCountsTimeoutsThrowablesAndRejections() throws Exception {
        // One thread, a queue of two and a 50 ms limit. The 60 ms sleep should count as one
        // timeout, the throwing task as one throwable, and the timer should count both.
        MetricsThreadPoolExecutor executor = new MetricsThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(2), 50, "directWorkers");
        executor.execute(() -> {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        executor.execute(() -> {
            throw new IllegalStateException("task failed on purpose");
        });
        waitFor(executor, 0, 2);
        BasicTimer timer = ReflectUtil.getFieldObject(executor, MetricsThreadPoolExecutor.class, "timer");
        assertThat(timer.getCount()).isEqualTo(2);
        assertThat(executor.getTimeoutCounter().getValue().longValue()).isEqualTo(1);
        assertThat(executor.getThrowableCounter().getValue().longValue()).isEqualTo(1);

        CountDownLatch release = new CountDownLatch(1);
        executor.execute(() -> await(release));
        // With the only thread blocked on the latch, two tasks fill the queue and the third has
        // nowhere to go.
        waitFor(executor, 1, 2);
        executor.execute(() -> { });
        executor.execute(() -> { });
        try {
            executor.execute(() -> { });
            fail("a task past the pool and the queue should be rejected");
        } catch (RejectedExecutionException expected) {
            assertThat(executor.getRejectedCounter().getValue().longValue()).isEqualTo(1);
        }
        // The latch is released before shutdown so the blocked worker can finish.
        release.countDown();

        executor.shutdown();
        ScheduledFuture<?> supervisor = ReflectUtil.getFieldObject(executor, MetricsThreadPoolExecutor.class,
                "workersSupervisorFuture");
        assertThat(supervisor.isCancelled()).isTrue();
    }

    @Test
    public void dumpsThreadsAbove90PercentAtMostOnceAMinuteAndOnlyWithAllSettings() throws Exception {
        FakeJdk jdk = new FakeJdk();
        MetricsThreadPoolExecutor executor = new MetricsThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), 1000, "supervisedWorkers");
        WorkersSupervisorTask task = new WorkersSupervisorTask("supervisedWorkers", executor, jdk.home.getPath(),
                jdk.userDir.getPath(), "4242");
        WorkersSupervisorTask withoutPid = new WorkersSupervisorTask("supervisedWorkers", executor,
                jdk.home.getPath(), jdk.userDir.getPath(), null);
        CountDownLatch release = new CountDownLatch(1);
        try {
            for (int i = 0; i < 9; i++) {
                executor.execute(() -> await(release));
            }
            waitFor(executor, 9, 0);
            task.run();
            // Nine of ten threads busy gives 0.9, which must not yet trigger jstack.
            assertThat(task.getThreadPoolUsedGauge().getValue()).isEqualTo(0.9);
            assertThat(jdk.calls()).isEmpty();

            executor.execute(() -> await(release));
            waitFor(executor, 10, 0);
            // The task without a pid must not call jstack. The second run of the task with a pid
            // falls within the same minute, so only one call is expected.
            withoutPid.run();
            assertThat(jdk.calls()).isEmpty();
            task.run();
            task.run();
            assertThat(task.getThreadPoolUsedGauge().getValue()).isEqualTo(1.0);
            assertThat(jdk.calls()).containsExactly("jstack 4242");
            assertThat(new File(jdk.userDir, "logs").list()[0]).startsWith("auto-jstack-");

            // A timestamp 60001 ms back, just over a minute, lets the next run call jstack again.
            ReflectUtil.setFieldObject(task, WorkersSupervisorTask.class, "timestamp", System.currentTimeMillis() - 60001);
            task.run();
            assertThat(jdk.calls()).hasSize(2);
        } finally {
            // Done in finally so the ten blocked threads end even when an assertion fails.
            release.countDown();
            executor.shutdown();
        }
    }
}
