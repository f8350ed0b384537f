/*
 * Drives JedisPoolMetrics and JedisPoolMetricsSupervisorTask by hand against a jedis-mock server
 * started fresh for each test. A pool's gauges are expected in Servo's default registry after a
 * collect that follows use or finds a connection borrowed. They are expected out of it after a
 * collect that finds the pool idle or closed.
 */
package com.sohu.tv.index.cloud.metrics.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.fppt.jedismock.RedisServer;
import com.netflix.servo.DefaultMonitorRegistry;
import com.sohu.tv.index.cloud.metrics.util.ReflectUtil;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisPoolMetricsTest {

    private RedisServer server;

    @Before
    public void start() throws Exception {
        server = RedisServer.newRedisServer().start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private JedisPool pool() {
        return new JedisPool(new GenericObjectPoolConfig(), server.getHost(), server.getBindPort());
    }

    private static void use(JedisPool pool) {
        try (Jedis jedis = pool.getResource()) {
            jedis.set("key", "value");
        }
    }

    /**
     * Only the active gauge is looked up, taken as a sign for the whole set.
     */
    private static boolean registered(JedisPoolMetrics metrics) {
        return DefaultMonitorRegistry.getInstance().isRegistered(metrics.getActive());
    }

    @Test
    public void gaugesStayWhileThePoolIsUsedOrActiveAndGoWhenItIsIdleOrClosed() {
        JedisPool pool = pool();
        JedisPoolMetrics metrics = new JedisPoolMetrics("jedisMetrics", "rules:1", pool);

        use(pool);
        metrics.collect();
        assertThat(registered(metrics)).isTrue();
        assertThat(metrics.getTotal().getValue()).isEqualTo(1L);
        // There was no use since the previous collect, so this one should find the pool idle and
        // unregister it.
        metrics.collect();
        assertThat(registered(metrics)).isFalse();

        Jedis held = pool.getResource();
        // Two collects run while a connection is borrowed, so the second shows that an active
        // connection alone keeps the gauges registered.
        metrics.collect();
        metrics.collect();
        assertThat(registered(metrics)).isTrue();
        assertThat(metrics.getActive().getValue()).isEqualTo(1L);
        held.close();
        metrics.collect();
        assertThat(registered(metrics)).isFalse();

        use(pool);
        pool.close();
        metrics.collect();
        assertThat(registered(metrics)).isFalse();
    }

    @Test
    public void supervisorSkipsUnusedPoolsAndKeepsOneMetricsObjectPerAddress() {
        JedisPool neverUsed = pool();
        JedisPool closed = pool();
        use(closed);
        closed.close();
        // The never-used pool, the closed pool and the null entry must all be skipped, leaving
        // poolMap empty.
        JedisPoolMetricsSupervisorTask task = new JedisPoolMetricsSupervisorTask("jedisMetrics",
                Arrays.asList(neverUsed, closed, null));
        task.run();
        Map<String, JedisPoolMetrics> poolMap = ReflectUtil.getFieldObject(task, JedisPoolMetricsSupervisorTask.class,
                "poolMap");
        assertThat(poolMap).isEmpty();

        JedisPoolMetrics first = task.maintainPoolMetrics("same:6379", neverUsed);
        // A second pool under the same address key must get back the metrics object made for the
        // first.
        assertThat(task.maintainPoolMetrics("same:6379", pool())).isSameAs(first);
    }
}
