/*
 * Runs one collection pass over the shared pool list, skipping pools that are null, closed or hold
 * no connections yet. For each remaining pool, it works out a host:port address, finds or creates
 * the JedisPoolMetrics kept under that address, and calls collect. It extends TimerTask but is run
 * by the configuration's scheduled executor. A Throwable from any pool is logged and ends that
 * pass, which keeps later scheduled runs alive.
 */
package com.sohu.tv.index.cloud.metrics.redis;

import com.sohu.tv.index.cloud.metrics.util.ReflectUtil;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.util.Pool;

public class JedisPoolMetricsSupervisorTask extends TimerTask {

    // logger
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // 指标自定义名称
    private final String metricsName;

    // 监控目标
    private final ConcurrentMap<String, JedisPoolMetrics> poolMap = new ConcurrentHashMap<>();
    /**
     * The same list the configuration filled; this task only reads it.
     */
    private final List<Pool<Jedis>> allPools;

    public JedisPoolMetricsSupervisorTask(String metricsName, List<Pool<Jedis>> allPools) {
        this.metricsName = metricsName;
        this.allPools = allPools;
    }

    @Override
    public void run() {
        try {

            for(Pool<Jedis> pool: allPools){
                // A pool with no active and no idle connections has never opened one, so no gauges
                // are made for it yet.
                if( pool == null || pool.isClosed() || pool.getNumActive()+pool.getNumIdle() <= 0 ){
                    continue;
                }
                String hostAndPort = null;
                if( pool instanceof JedisSentinelPool){
                    JedisSentinelPool sentinelPool = (JedisSentinelPool)pool;
                    // A sentinel pool is named by its current master; when none is known, the pool
                    // is skipped. A new master gives a new key and so a new metrics object.
                    HostAndPort currentHostMaster = sentinelPool.getCurrentHostMaster();
                    if( currentHostMaster!=null ){
                        hostAndPort = currentHostMaster.getHost() + ":" + currentHostMaster.getPort();
                    }
                }else if( pool instanceof JedisPool){
                    JedisPool jedisPool = (JedisPool)pool;
                    // The address the pool's factory connects to, read without borrowing a connection
                    GenericObjectPool<Jedis> internalPool = ReflectUtil.getFieldObject(jedisPool, Pool.class, "internalPool");
                    AtomicReference<HostAndPort> address = ReflectUtil.getFieldObject(internalPool.getFactory(), internalPool.getFactory().getClass(), "hostAndPort");
                    hostAndPort = address.get().getHost() + ":" + address.get().getPort();
                }
                if( hostAndPort == null ){
                    continue;
                }
                JedisPoolMetrics poolMetrics = maintainPoolMetrics(hostAndPort, pool);
                poolMetrics.collect();
            }

        } catch (Throwable e) {
            // An exception here stops the loop, so pools after the failing one wait for the next
            // run.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Keyed by address only, so two pools with the same address share the metrics object built for
     * whichever came first. putIfAbsent makes concurrent callers end up with one instance, and the
     * losing one is dropped unused.
     */
    public JedisPoolMetrics maintainPoolMetrics(String hostAndPort, Pool<Jedis> pool) {
        JedisPoolMetrics poolMetrics = poolMap.get(hostAndPort);
        if (poolMetrics == null) {
            poolMetrics = new JedisPoolMetrics(this.metricsName, hostAndPort, pool);
            JedisPoolMetrics innerPoolMetrics = poolMap.putIfAbsent(hostAndPort, poolMetrics);
            if( innerPoolMetrics != null ) {
                poolMetrics = innerPoolMetrics;
            }
        }
        return poolMetrics;
    }

}
