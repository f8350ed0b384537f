/*
 * Keeps one start timestamp per thread in a ThreadLocal, made on demand and removed after use, so
 * tasks are timed without sharing state across worker threads.
 */
package com.sohu.tv.index.cloud.metrics.threads;

/**
 * 工作线程执行时间追踪
 * 
 *
 */
public class WorkerTraceKey {
    // 线程变量
    private static ThreadLocal<WorkerTraceKey> threadLocal = new ThreadLocal<WorkerTraceKey>();
    // 用来记录执行前时间
    private long beforeTime;

    /**
     * getter
     */
    public long getBeforeTime() {
        return beforeTime;
    }

    /**
     * setter
     */
    public void setBeforeTime(long beforeTime) {
        this.beforeTime = beforeTime;
    }

    /**
     * 获取当前线程的追踪对象，不存在则创建
     */
    public static WorkerTraceKey getWorkerTraceKey() {
        // Created lazily, so a thread that never set a time gets a fresh key whose beforeTime is
        // 0.
        WorkerTraceKey traceKey = threadLocal.get();
        if (traceKey == null) {
            traceKey = new WorkerTraceKey();
            threadLocal.set(traceKey);
        }
        return traceKey;
    }

    /**
     * 从线程变量中删除当前追踪对象
     * 
     */
    public static void removeKey() {
        threadLocal.remove();
    }
}
