/*
 * Checks the pool at a fixed interval: each run publishes active threads divided by maximum pool
 * size as a gauge. When that ratio exceeds 0.9 it may write a jstack dump of the process to a
 * file. A dump needs jdkHome, path and pid, is tried at most once per 60 seconds and runs on
 * another executor, so the check returns at once.
 */
package com.sohu.tv.index.cloud.metrics.threads;

import com.netflix.servo.monitor.Counter;
import com.netflix.servo.monitor.DoubleGauge;
import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.monitor.Monitors;
import com.sohu.tv.index.cloud.metrics.util.ExecutorFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 
 *
 * 工作线程监视器
 */
public class WorkersSupervisorTask extends TimerTask {
    // 日志
    private final Logger logger = LoggerFactory.getLogger(getClass());

    // 超时监控计数
    private final Counter timeoutCounter;

    // 拒绝监控计数
    private final Counter rejectedCounter;

    // 抛错监控计数
    private final Counter throwableCounter;

    // 线程池使用率监控计数
    private final DoubleGauge threadPoolUsedGauge;

    // jstack时间
    private long timestamp;

    // home
    private final String jdkHome;

    // pid
    private final String pid;

    private final String path;

    private final MetricsThreadPoolExecutor executor;

    /**
     * 工作线程监视器
     * 
     *
     */
    public WorkersSupervisorTask(final String metricsName, final MetricsThreadPoolExecutor executor,
            final String jdkHome, final String path, final String pid) {
        this.executor = executor;
        this.jdkHome = jdkHome;
        this.path = path;
        this.pid = pid;
        this.timeoutCounter = executor.getTimeoutCounter();
        this.rejectedCounter = executor.getRejectedCounter();
        this.throwableCounter = executor.getThrowableCounter();
        this.threadPoolUsedGauge = new DoubleGauge(MonitorConfig.builder("workerPoolUsedRate").build());
        // Exposes the counters and gauge held in this object to Servo under the pool's
        // metricsName; every field above is set before this call.
        Monitors.registerObject(metricsName, this);
    }

    /**
     * 线程池使用率监控计数
     */
    public void run() {
        try {
            int activeCount = executor.getActiveCount();
            int maxCount = executor.getMaximumPoolSize();
            // Example: 19 active threads with a maximum of 20 give 0.95. maxCount is at least 1,
            // because the pool constructor rejects smaller values, so the division never divides
            // by zero.
            Double rate = Double.valueOf(activeCount) / maxCount;
            threadPoolUsedGauge.set(rate);

            long now = System.currentTimeMillis();

            // 利用率超过90%并且过了60秒后触发危机抓取并清零间隔
            if (rate > 0.9 && (timestamp == 0 || now - timestamp > 60 * 1000)) {
                // timestamp 0 means no attempt yet; after that an attempt needs more than 60000 ms
                // since the last one, so at a 5 second cycle a saturated pool tries roughly every
                // 65 seconds.
                try {
                    // 判断是否可以触发
                    if (check()) {
                        dumpThreadPool(); // 抓取堆栈
                    }
                } finally {
                    // Set in finally, so a failed check or an error in the dump also restarts the
                    // 60 second wait.
                    timestamp = now; // 更新时间戳
                }
            }
        } catch (Throwable e) {
            // Catching everything keeps the schedule alive, because a run of
            // scheduleWithFixedDelay that throws cancels all later runs.
            logger.error(e.getMessage(), e); // 记录异常
        }

    }

    /**
     * 获取当前线程堆栈，写入文件
     */
    public boolean dumpThreadPool() {
        // The file name has minute resolution, so a second dump within the same minute writes over
        // the first.
        File jstack = new File(this.path + "/logs/", "auto-jstack-"
                + new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis())));
        String command = "jstack";
        if (StringUtils.hasText(jdkHome)) {
            // Removes every occurrence of jre, so /opt/jdk/jre becomes /opt/jdk//bin/jstack; the
            // plain jstack fallback is reached only by direct calls, since check already requires
            // jdkHome.
            command = jdkHome.replace("jre", "") + "/bin/jstack";
        }
        final String jstackCommand = command;
        jstack.getParentFile().mkdirs();
        // The dump runs on the shared executor from ExecutorFactory, so this method returns true
        // at once whatever happens; IO errors are only logged there.
        ExecutorFactory.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
                            new FileOutputStream(jstack))));
                    BufferedReader input = null;
                    try {
                        Process process = new ProcessBuilder(jstackCommand, pid)
                                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                        // jstack gets no input, so its stdin is closed; its stderr goes to this
                        // process's stderr and only stdout is copied into the file.
                        process.getOutputStream().close();
                        input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        while ((line = input.readLine()) != null) {
                            printWriter.println(line);
                        }
                        printWriter.flush();
                    } finally {
                        if (input != null)
                            input.close();
                        if (printWriter != null)
                            printWriter.close();
                    }

                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        });
        return true;
    }

    /**
     * 检查是否可以dump堆栈
     */
    private boolean check() {
        if (StringUtils.isEmpty(jdkHome) || StringUtils.isEmpty(path) || StringUtils.isEmpty(pid)) {
            return false;
        }
        return true;
    }

    /**
     * getter
     */
    public Counter getTimeoutCounter() {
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
    public DoubleGauge getThreadPoolUsedGauge() {
        return threadPoolUsedGauge;
    }

}
