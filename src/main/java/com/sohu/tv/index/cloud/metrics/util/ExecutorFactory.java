/*
 * Lazily creates one process-wide single-thread ExecutorService on the first getExecutor call,
 * using double-checked locking on the class; every later call returns that same instance.
 */
package com.sohu.tv.index.cloud.metrics.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorFactory {

    private volatile static ExecutorService executor;

    private ExecutorFactory() {
    }

    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (ExecutorFactory.class) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
        return executor;
    }
}
