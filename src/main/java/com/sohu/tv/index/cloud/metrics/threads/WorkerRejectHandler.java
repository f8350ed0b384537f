/*
 * Rejection policy that counts each refused task in a counter shared with the pool, then makes the
 * submission fail.
 */
package com.sohu.tv.index.cloud.metrics.threads;

import com.netflix.servo.monitor.Counter;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class WorkerRejectHandler implements RejectedExecutionHandler {

    private final Counter rejectedCounter;

    public WorkerRejectHandler(Counter rejectedCounter) {
        this.rejectedCounter = rejectedCounter;
    }

    /**
     * 拒绝策略
     */
    @Override
    public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
        rejectedCounter.increment(); // 拒绝计数+1
        // Throwing makes execute fail for the caller; the task is not queued, run or retried.
        throw new RejectedExecutionException();
    }

}
