/*
 * Spring configuration, active on Java 8 when JedisCluster is on the classpath, that gathers every
 * optional JedisCluster node pool, JedisSentinelPool and JedisPool bean into one list after
 * injection. It then schedules a single supervisor task on one daemon thread, first after 10
 * seconds and then 5 seconds after each run ends. The task gets this same list, so the pools it
 * watches are fixed once initAllJedisPools has run. On destroy, the scheduled run is cancelled and
 * the executor shut down.
 */
package com.sohu.tv.index.cloud.metrics.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnJava;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.util.Pool;

/**
 * redis 连接池监控自动配置，启动采集线程
 */
@Configuration
@ConditionalOnJava(ConditionalOnJava.JavaVersion.EIGHT)
@ConditionalOnClass(name = "redis.clients.jedis.JedisCluster")
public class JedisPoolMetricsAutoConfiguration {

    // logger
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // 监控来源
    @Autowired(required = false)
    private List<JedisCluster> jedisClusters;

    /**
     * With required=false, the field stays null when no bean of that type exists, which is why
     * init checks for null before size.
     */
    @Autowired(required = false)
    private List<JedisSentinelPool> jedisSentinelPools;

    @Autowired(required = false)
    private List<JedisPool> jedisPools;

    // 指标自定义名称
    private final String metricsName = "jedisMetrics";

    // 监控目标
    private List<Pool<Jedis>> allPools = new ArrayList<>();

    // 采集线程池 保持1条线程即可，这个线程来执行管理任务
    // 通过初始化动作来实现这一目的
    private ScheduledFuture<?> workersSupervisorFuture;
    /**
     * Seconds before the first collection run.
     */
    private static final int delay = 10;
    // 采集指标周期间隔单位秒
    private static final int fixCycle = 5;
    /**
     * Builds the only worker thread, named jedisMetrics-supervisor-0, in the security manager's
     * thread group when one is installed.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor((Runnable r) -> {
        SecurityManager s = System.getSecurityManager();
        // 线程组
        ThreadGroup mGroup = (s == null) ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
        // 工作线程命名
        String name = metricsName + "-supervisor-0";
        // 新建线程
        Thread thread = new Thread(mGroup, r, name, 0);
        // Daemon, so the collection thread alone does not keep the JVM running.
        thread.setDaemon(true);
        return thread;
    });

    @PostConstruct
    public void initAllJedisPools(){
        if( jedisClusters!= null && jedisClusters.size() > 0 ){
            for(JedisCluster cluster: jedisClusters){
                // Each cluster node's own JedisPool is watched; the node map is read once here, so
                // nodes that appear later are not added.
                Map<String, JedisPool> clusterNodes = cluster.getClusterNodes();
                this.allPools.addAll(clusterNodes.values());
            }
        }
        if( jedisSentinelPools!=null && jedisSentinelPools.size() > 0 ){
            this.allPools.addAll(jedisSentinelPools);
        }
        if( jedisPools != null && jedisPools.size() > 0 ){
            this.allPools.addAll(jedisPools);
        }

        logger.info("initAllJedisPools size={}", allPools.size());

        initSupervisorAndScheduler();

        logger.info("initSupervisorAndScheduler done");
    }

    private void initSupervisorAndScheduler() {
        // With a fixed delay, a slow run pushes the next one back instead of overlapping it.
        workersSupervisorFuture = this.scheduler
                .scheduleWithFixedDelay(
                        new JedisPoolMetricsSupervisorTask(metricsName, allPools),
                        delay,
                        fixCycle,
                        TimeUnit.SECONDS
                );
    }

    @PreDestroy
    public void shutdown() {
        // cancel(true) interrupts a run in progress; shutdown then lets the single thread end.
        if(workersSupervisorFuture!=null) {
            workersSupervisorFuture.cancel(true);
        }
        scheduler.shutdown();
    }

}
