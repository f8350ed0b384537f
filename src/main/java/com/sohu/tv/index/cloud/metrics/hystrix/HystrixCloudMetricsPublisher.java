/*
 * Acts as Hystrix's metrics publisher plugin by handing every command, thread pool and collapser
 * to Servo's Hystrix publisher, which registers the monitors that the Servo-based export then
 * collects. The class keeps no state of its own, so the eager INSTANCE and any copy Hystrix
 * creates reflectively behave the same: all of them forward to the one
 * HystrixServoMetricsPublisher singleton.
 */
package com.sohu.tv.index.cloud.metrics.hystrix;

import com.netflix.hystrix.HystrixCircuitBreaker;
import com.netflix.hystrix.HystrixCollapserKey;
import com.netflix.hystrix.HystrixCollapserMetrics;
import com.netflix.hystrix.HystrixCollapserProperties;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandMetrics;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolMetrics;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.contrib.servopublisher.HystrixServoMetricsPublisher;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisherCollapser;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisherCommand;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisherThreadPool;

/**
 * Hystrix度量发布者：command、线程池、collapser度量发布到Servo注册中心，随Atlas导出推送。
 * Hystrix也会按系统属性通过无参构造器反射创建此类。
 */
public class HystrixCloudMetricsPublisher extends HystrixMetricsPublisher {

    private static final HystrixCloudMetricsPublisher INSTANCE = new HystrixCloudMetricsPublisher();

    /**
     * Returns the instance created at class load; it is not the object Hystrix builds from the
     * system property.
     */
    public static HystrixCloudMetricsPublisher getInstance() {
        return INSTANCE;
    }

    /**
     * Sets nothing, since every call is forwarded.
     */
    public HystrixCloudMetricsPublisher() {
    }

    @Override
    public HystrixMetricsPublisherCommand getMetricsPublisherForCommand(HystrixCommandKey commandKey,
            HystrixCommandGroupKey commandGroupKey, HystrixCommandMetrics metrics,
            HystrixCircuitBreaker circuitBreaker, HystrixCommandProperties properties) {
        // Forwarding the same arguments unchanged keeps command metrics named and tagged exactly
        // as Servo's publisher names them.
        return HystrixServoMetricsPublisher.getInstance().getMetricsPublisherForCommand(commandKey, commandGroupKey,
                metrics, circuitBreaker, properties);
    }

    @Override
    public HystrixMetricsPublisherThreadPool getMetricsPublisherForThreadPool(HystrixThreadPoolKey threadPoolKey,
            HystrixThreadPoolMetrics metrics, HystrixThreadPoolProperties properties) {
        return HystrixServoMetricsPublisher.getInstance().getMetricsPublisherForThreadPool(threadPoolKey, metrics,
                properties);
    }

    @Override
    public HystrixMetricsPublisherCollapser getMetricsPublisherForCollapser(HystrixCollapserKey collapserKey,
            HystrixCollapserMetrics metrics, HystrixCollapserProperties properties) {
        return HystrixServoMetricsPublisher.getInstance().getMetricsPublisherForCollapser(collapserKey, metrics,
                properties);
    }
}
