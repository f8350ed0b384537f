/*
 * Mirrors one Jedis connection pool's readings into six Servo long gauges that share a metric name
 * and a remote tag and differ by an id tag. The constructor uses ReflectUtil to reach the
 * commons-pool GenericObjectPool inside the Jedis Pool, which supplies every count and mean time.
 * Each collect call reads the pool, takes the gauges out of the default registry, sets them, and
 * puts them back only when the pool shows new borrows or active connections. The last seen
 * borrowed count is kept between calls and is updated at the end of collect, after isUsed has
 * compared against it, so that order must stay.
 */
package com.sohu.tv.index.cloud.metrics.redis;

import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.monitor.LongGauge;
import com.netflix.servo.monitor.Monitor;
import com.netflix.servo.monitor.MonitorConfig;
import com.sohu.tv.index.cloud.metrics.util.ReflectUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * redis 连接池监控指标
 */
public class JedisPoolMetrics {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    // active连接数、total总连接数、等待的线程数、平均借用等待时间(ms)、平均活跃时间(ms)、平均空闲时间(ms)
    private final LongGauge          active;
    private final LongGauge          total;
    private final LongGauge          waitThreads;
    private final LongGauge          meanBorrowWait;
    private final LongGauge          meanActiveWait;
    private final LongGauge          meanIdleWait;

    /**
     * The same six gauges in a fixed-size list, always unregistered and registered together so the
     * registry never holds only some of them.
     */
    private final List<Monitor<?>>   monitors;

    // 用于计算是否有新的连接被借用
    private final AtomicReference<Long> lastBorrowedCount = new AtomicReference<>(Long.valueOf(0));

    /**
     * Source of every reading in collect and of the borrowed count used by isUsed.
     */
    private final GenericObjectPool<Jedis> pool;

    /**
     * Nothing is registered here; the gauges first reach the registry in a collect call that finds
     * the pool in use.
     */
    public JedisPoolMetrics(String metricsName,
                            String hostAndPort,
                            Pool<Jedis> pool ){
        // The field is looked up on Pool.class because that is the class that declares it. The
        // field is expected to hold a GenericObjectPool.
        this.pool        = ReflectUtil.getFieldObject(pool, Pool.class, "internalPool");
        // Each gauge's config is the metric name plus the tags remote=host:port and id, for
        // example jedisMetrics with remote=host:port and id=active.
        this.active      = new LongGauge(MonitorConfig.builder(metricsName).withTag("remote", hostAndPort).withTag("id", "active").build());
        this.total       = new LongGauge(MonitorConfig.builder(metricsName).withTag("remote", hostAndPort).withTag("id", "total").build());
        this.waitThreads = new LongGauge(MonitorConfig.builder(metricsName).withTag("remote", hostAndPort).withTag("id", "waitThreads").build());
        this.meanBorrowWait = new LongGauge(MonitorConfig.builder(metricsName).withTag("remote", hostAndPort).withTag("id", "meanBorrowWait").build());
        this.meanActiveWait = new LongGauge(MonitorConfig.builder(metricsName).withTag("remote", hostAndPort).withTag("id", "meanActiveWait").build());
        this.meanIdleWait = new LongGauge(MonitorConfig.builder(metricsName).withTag("remote", hostAndPort).withTag("id", "meanIdleWait").build());
        this.monitors    = Arrays.asList(active, total, waitThreads, meanBorrowWait, meanActiveWait, meanIdleWait);
    }

    /**
     * Each call writes the pool's current readings into the gauges, then decides whether the
     * gauges are registered again.
     */
    public void collect() {
        int active = pool.getNumActive();
        int idle = pool.getNumIdle();
        // Total is active plus idle, not the pool's maximum: 3 active and 2 idle give 5.
        int total = active + idle;
        int waitThreads = pool.getNumWaiters();
        // Mean times come from commons-pool in milliseconds and are stored as they are.
        long meanBorrowWait = pool.getMeanBorrowWaitTimeMillis();
        long meanActiveWait = pool.getMeanActiveTimeMillis();
        long meanIdleWait = pool.getMeanIdleTimeMillis();

        logger.debug("active={} total={} waitThreads={} meanBorrowWait={} meanActiveWait={} meanIdleWait={}", 
                active, total, waitThreads, meanBorrowWait, meanActiveWait, meanIdleWait);

        // The registry finds a gauge by its value too, so the gauges leave it before their values
        // change and go back only while the pool is used.
        unregisters(monitors);
        this.active.set((long) active);
        this.total.set((long) total);
        this.waitThreads.set((long) waitThreads);
        this.meanBorrowWait.set(meanBorrowWait);
        this.meanActiveWait.set(meanActiveWait);
        this.meanIdleWait.set(meanIdleWait);

        // Gauges stay out of the registry only when there has been no new borrow and nothing is
        // active. With the borrowed count at 40, the last seen count at 40 and 0 active, they stay
        // out; with 1 active, they are registered again.
        if (!isUsed() && active <= 0) {
            logger.debug("unregisters:{}", monitors);
        } else {
            registers(monitors);
            logger.debug("registers:{}", monitors);
        }

        // Runs after isUsed so the next call compares against this call's count; the stored count
        // only grows, never goes back.
        long currentBorrowed = pool.getBorrowedCount();
        long lastBorrowed = lastBorrowedCount.get();
        if( currentBorrowed > lastBorrowed ){
            lastBorrowedCount.set(currentBorrowed);
        }
    }

    /**
     * Removes each given monitor from the Servo default registry, one at a time.
     */
    public void unregisters(List<Monitor<?>> monitors){
        for(Monitor<?> monitor: monitors){
            DefaultMonitorRegistry.getInstance().unregister(monitor);
        }
    }

    /**
     * Adds each given monitor to the Servo default registry, one at a time.
     */
    public void registers(List<Monitor<?>> monitors){
        for(Monitor<?> monitor: monitors){
            DefaultMonitorRegistry.getInstance().register(monitor);
        }
    }

    public LongGauge getActive() {
        return active;
    }
    public LongGauge getTotal() {
        return total;
    }

    public LongGauge getWaitThreads() {
        return waitThreads;
    }

    public LongGauge getMeanBorrowWait() {
        return meanBorrowWait;
    }

    /**
     * A closed pool counts as unused. Otherwise the pool is in use when at least one borrow has
     * happened and either no count has been stored yet or the count grew. With a stored 0 and a
     * current 5, it is used; with 5 and 5, it is not.
     */
    private boolean isUsed() {
        if (pool.isClosed()) {
            return false;
        }
        long currentBorrowed = pool.getBorrowedCount();
        long lastBorrowed = lastBorrowedCount.get();
        if( currentBorrowed > 0 && (lastBorrowed <= 0 || currentBorrowed>lastBorrowed) ){
            return true;
        }
        return false;
    }

    public GenericObjectPool<Jedis> getPool() {
        return pool;
    }
}
