/*
 * Wraps a Tomcat thread pool with Servo metrics. Each task's run time is measured on its worker
 * thread between beforeExecute and afterExecute, then recorded in a timer. A task whose time
 * reaches timeoutMillis is counted as a timeout, and failures and rejections feed their own
 * counters. Each constructor stores its settings and then calls initSupervisorAndRegistry, which
 * starts a WorkersSupervisorTask on a private one-thread scheduler, registers the timer and
 * installs WorkerRejectHandler. The start time passes from beforeExecute to afterExecute through
 * the WorkerTraceKey thread-local, and shutdown or shutdownNow also stops the supervisor and its
 * scheduler.
 */
package com.sohu.tv.index.cloud.metrics.threads;

import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.monitor.BasicTimer;
import com.netflix.servo.monitor.Counter;
import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.monitor.Monitors;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义工作线程池（监控，告警）
 * 
 */
public class MetricsThreadPoolExecutor extends ThreadPoolExecutor {
    // 日志
    private final Logger logger = LoggerFactory.getLogger(getClass());
    // 名称
    private final String metricsName;
    // home
    private final String jdkHome;
    /**
     * Base directory for thread dumps; the supervisor writes under its logs subdirectory. It is
     * null in the constructors without jdkHome, path and pid, and then the supervisor never dumps.
     */
    private final String path;
    /**
     * Process id handed to jstack as its only argument.
     */
    private final String pid;
    //超时时间
    private final long timeoutMillis;
    /**
     * Response-time timer named after metricsName and registered with the default Servo registry;
     * each finished task adds one sample in milliseconds.
     */
    private final BasicTimer timer;
    // 超时监控
    private final Counter timeoutCounter = Monitors.newCounter("timeouts");
    // 抛错监控
    private final Counter throwableCounter = Monitors.newCounter("throwables");
    // 拒绝监控
    private final Counter rejectedCounter = Monitors.newCounter("rejectedExecutions");
    // 工作线程监控定时任务
    private ScheduledFuture<?> workersSupervisorFuture;
    // 延迟执行间隔（sec）
    private static final int delay = 10;
    // 固定执行频率（sec）
    private static final int fixCycle = 5;
    /**
     * Single daemon thread for the supervisor, so it does not keep the JVM running if shutdown is
     * never called.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            SecurityManager s = System.getSecurityManager();
            ThreadGroup mGroup = (s == null) ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
            // metricsName is read only when the scheduler creates its thread, on the schedule call
            // in initSupervisorAndRegistry after the constructor has set it; during field
            // initialisation it is still null.
            String name = metricsName + "-supervisor-0";
            Thread thread = new Thread(mGroup, r, name, 0);
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * 工作线程池
     */
    public MetricsThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
            final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final RejectedExecutionHandler handler,
            final long timeoutMillis, final String metricsName) {
        // 核心线程数（小于会一直启动)，线程池最大线程数（线程不够临时创建), 保持时间，保持时间单位，工作队列
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        this.timeoutMillis = timeoutMillis;
        this.metricsName = metricsName;
        // Without jdkHome, path and pid the supervisor's check fails, so this pool reports usage
        // but never writes thread dumps.
        this.jdkHome = null;
        this.path = null;
        this.pid = null;
        this.timer = new BasicTimer(MonitorConfig.builder(metricsName).build(), TimeUnit.MILLISECONDS);
        // Must stay after every field assignment: the supervisor task reads jdkHome, path, pid and
        // the counters, and the scheduler thread name reads metricsName. This call also replaces
        // the handler passed to this constructor with WorkerRejectHandler.
        initSupervisorAndRegistry();
    }

    /**
     * 工作线程池
     */
    public MetricsThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
            final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final RejectedExecutionHandler handler,
            final long timeoutMillis, final String metricsName, final String jdkHome, final String path,
            final String pid) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        this.timeoutMillis = timeoutMillis;
        this.metricsName = metricsName;
        this.jdkHome = jdkHome;
        this.path = path;
        this.pid = pid;
        this.timer = new BasicTimer(MonitorConfig.builder(metricsName).build(), TimeUnit.MILLISECONDS);
        initSupervisorAndRegistry();
    }

    /**
     * 工作线程池
     */
    public MetricsThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
            final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final ThreadFactory threadFactory,
            final RejectedExecutionHandler handler, final long timeoutMillis, final String metricsName,
            final String jdkHome, final String path, final String pid) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        this.timeoutMillis = timeoutMillis;
        this.metricsName = metricsName;
        this.jdkHome = jdkHome;
        this.path = path;
        this.pid = pid;
        this.timer = new BasicTimer(MonitorConfig.builder(this.metricsName).build(), TimeUnit.MILLISECONDS);
        initSupervisorAndRegistry();
    }

    /**
     * 工作线程池
     */
    public MetricsThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
            final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final ThreadFactory threadFactory,
            final RejectedExecutionHandler handler, final long timeoutMillis, final String metricsName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        this.timeoutMillis = timeoutMillis;
        this.metricsName = metricsName;
        this.jdkHome = null;
        this.path = null;
        this.pid = null;
        this.timer = new BasicTimer(MonitorConfig.builder(this.metricsName).build(), TimeUnit.MILLISECONDS);
        initSupervisorAndRegistry();
    }

    /**
     * 工作线程池
     */
    public MetricsThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
            final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final ThreadFactory threadFactory,
            final long timeoutMillis, final String metricsName, final String jdkHome, final String path,
            final String pid) {
        // No handler is given here, so the base class default applies only until
        // initSupervisorAndRegistry installs WorkerRejectHandler.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        this.timeoutMillis = timeoutMillis;
        this.metricsName = metricsName;
        this.jdkHome = jdkHome;
        this.path = path;
        this.pid = pid;
        this.timer = new BasicTimer(MonitorConfig.builder(metricsName).build(), TimeUnit.MILLISECONDS);
        initSupervisorAndRegistry();
    }

    /**
     * 工作线程池
     */
    public MetricsThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
            final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final ThreadFactory threadFactory,
            final long timeoutMillis, final String metricsName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        this.timeoutMillis = timeoutMillis;
        this.metricsName = metricsName;
        this.jdkHome = null;
        this.path = null;
        this.pid = null;
        this.timer = new BasicTimer(MonitorConfig.builder(metricsName).build(), TimeUnit.MILLISECONDS);
        initSupervisorAndRegistry();
    }

    /**
     * 工作线程池
     */
    public MetricsThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
            final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final long timeoutMillis,
            final String metricsName, final String jdkHome, final String path, final String pid) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.timeoutMillis = timeoutMillis;
        this.metricsName = metricsName;
        this.jdkHome = jdkHome;
        this.path = path;
        this.pid = pid;
        this.timer = new BasicTimer(MonitorConfig.builder(metricsName).build(), TimeUnit.MILLISECONDS);
        initSupervisorAndRegistry();
    }

    /**
     * 工作线程池
     */
    public MetricsThreadPoolExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime,
            final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final long timeoutMillis,
            final String metricsName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.timeoutMillis = timeoutMillis;
        this.metricsName = metricsName;
        this.jdkHome = null;
        this.path = null;
        this.pid = null;
        this.timer = new BasicTimer(MonitorConfig.builder(metricsName).build(), TimeUnit.MILLISECONDS);
        initSupervisorAndRegistry();
    }

    /**
     * 初始化任务
     */
    private final void initSupervisorAndRegistry() {
        // 执行检查
        this.workersSupervisorFuture = scheduler.scheduleWithFixedDelay(
                new WorkersSupervisorTask(metricsName, this, jdkHome, path, pid), delay, fixCycle, TimeUnit.SECONDS);
        // Only the timer goes through the default registry; the counters and gauge are exposed by
        // the supervisor's Monitors.registerObject call.
        DefaultMonitorRegistry.getInstance().register(timer);
        // From here on every rejection increments rejectedCounter and throws, whatever handler the
        // constructor received.
        RejectedExecutionHandler handler = new WorkerRejectHandler(rejectedCounter);
        super.setRejectedExecutionHandler(handler); // 被拒绝计数
    }

    /**
     * 执行之前
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // 设置执行前时间
        WorkerTraceKey workerTraceKey = WorkerTraceKey.getWorkerTraceKey();
        // Stored per worker thread; afterExecute runs on the same thread once the task ends and
        // reads this value back.
        workerTraceKey.setBeforeTime(System.currentTimeMillis());
    }

    /**
     * 执行之后
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // The finally block clears the thread-local even if recording or logging fails, so a
        // worker holds no WorkerTraceKey between tasks.
        try {
            // 计算时间
            long afterTime = System.currentTimeMillis();
            WorkerTraceKey workerTraceKey = WorkerTraceKey.getWorkerTraceKey();
            long beforeTime = workerTraceKey.getBeforeTime();
            // Example: a start of 1000 and an end of 1250 give 250 ms, and with timeoutMillis 250
            // that counts as a timeout because the test below uses >=.
            long duration = afterTime - beforeTime;

            // 监控响应时间
            timer.record(duration, TimeUnit.MILLISECONDS);
            logger.debug("{} thread working cost = {} ms", metricsName, duration);
            
            // 监控超时次数
            if (duration >= this.timeoutMillis) {
                timeoutCounter.increment();
                logger.warn("{} thread working cost = {} ms", metricsName, duration);
            }
            
            // 监控异常次数
            if (t != null) {
                // t is an exception thrown straight out of the task; tasks sent through submit
                // keep theirs inside the returned Future, so they arrive here with t null and are
                // not counted.
                throwableCounter.increment();
                logger.error(t.getMessage(), t);
            }
        } finally {
            WorkerTraceKey.removeKey();
        }
    }

    /**
     * 关闭
     */
    @Override
    public void shutdown() {
        super.shutdown();
        if (workersSupervisorFuture != null) {
            // cancel(true) may interrupt a supervisor run in progress, and the scheduler is then
            // shut down so its thread can end.
            workersSupervisorFuture.cancel(true);
        }
        scheduler.shutdown();
    }

    /**
     * 强制关闭
     */
    @Override
    public List<Runnable> shutdownNow() {
        // The tasks that never started go back to the caller, and the supervisor is stopped the
        // same way as in shutdown.
        List<Runnable> runs = super.shutdownNow();
        if (workersSupervisorFuture != null) {
            workersSupervisorFuture.cancel(true);
        }
        scheduler.shutdown();
        return runs;
    }

    /**
     * getter
     */
    public Counter getTimeoutCounter() {
        // The supervisor task copies this same counter instance in its constructor, so increments
        // made by the pool show up there too.
        return timeoutCounter;
    }

    /**
     * getter
     */
    public Counter getRejectedCounter() {
        return rejectedCounter;
    }

    /**
     * getter
     */
    public Counter getThrowableCounter() {
        return throwableCounter;
    }

    /**
     * getter
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
