/*
 * Binds the server.workers.* properties into a plain bean: Spring calls the setter for each
 * property that is set, and any field left unset keeps its initializer, so an empty configuration
 * yields the values declared here.
 */
package com.sohu.tv.index.cloud.metrics.tomcat;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 工作线程池配置，默认值与Tomcat连接器自带线程池相同
 */
@ConfigurationProperties(prefix = "server.workers")
public class ServerWorkersProperties {

    // 最大线程数
    private int maxThreads = 200;
    // 最小空闲（核心）线程数
    private int minSpareThreads = 10;
    // 工作队列容量
    private int queueCapacity = Integer.MAX_VALUE;
    // 是否守护线程
    private boolean daemon = true;
    // 线程优先级
    private int threadPriority = Thread.NORM_PRIORITY;
    // 请求处理超时时间（毫秒），达到即计入timeouts
    private long timeoutMillis = 3000;

    /**
     * Relaxed binding maps server.workers.max-threads, or maxThreads, to this getter and setter
     * pair.
     */
    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getMinSpareThreads() {
        return minSpareThreads;
    }

    public void setMinSpareThreads(int minSpareThreads) {
        this.minSpareThreads = minSpareThreads;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    /**
     * Setters store values unchecked, so a zero or negative number is accepted here as is.
     */
    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    public boolean isDaemon() {
        return daemon;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public int getThreadPriority() {
        return threadPriority;
    }

    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    /**
     * The 3000 default equals 3 seconds.
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
