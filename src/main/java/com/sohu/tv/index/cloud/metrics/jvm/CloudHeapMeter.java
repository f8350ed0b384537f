/*
 * Reports the combined usage of all heap memory pools as used, committed and max measurements.
 * When used passes 91% of the summed max, it runs jmap -histo on this process and writes the class
 * histogram under the working directory's logs folder. measure sums the pools on each poll,
 * computes the ratio and throttles dumps through the timestamp field. autoJmap hands the dump to a
 * background executor, so measure returns without waiting for jmap.
 */
package com.sohu.tv.index.cloud.metrics.jvm;

import com.netflix.spectator.api.AbstractMeter;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Measurement;
import com.netflix.spectator.api.Registry;
import com.sohu.tv.index.cloud.metrics.util.ExecutorFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class CloudHeapMeter extends AbstractMeter<List<MemoryPoolMXBean>> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * All three ids carry the heap tag set here; measure adds memtype HEAP to each one.
     */
    private final Id usedId;
    private final Id committedId;
    private final Id maxId;

    private final String jdkHome;
    private final String pid;
    private final String path;
    /**
     * Wall-clock millis of the last dump attempt, where 0 means none has been made; it is read and
     * written only in measure.
     */
    private long timestamp;

    /**
     * jdkHome, path and pid may be null or empty; autoJmap checks them only when a dump is due.
     */
    CloudHeapMeter(Registry registry, List<MemoryPoolMXBean> mbeans, String jdkHome, String path, String pid) {
        super(registry.clock(), registry.createId("cloud.jvm.memory").withTag("id", "heap"), mbeans);

        usedId = registry.createId("cloud.jvm.memory.used").withTag("id", "heap");
        committedId = registry.createId("cloud.jvm.memory.committed").withTag("id", "heap");
        maxId = registry.createId("cloud.jvm.memory.max").withTag("id", "heap");
        this.jdkHome = jdkHome;
        this.path = path;
        this.pid = pid;
    }

    @Override
    public Iterable<Measurement> measure() {
        // The registry clock stamps the measurements, while the dump throttle below uses
        // System.currentTimeMillis.
        long timestamp = clock.wallTime();
        List<MemoryPoolMXBean> mbeans = ref.get();
        List<Measurement> ms = new ArrayList<>();
        Long initValue = 0L;
        Long usedValue = 0L;
        Long committedValue = 0L;
        Long maxValue = 0L;
        for (MemoryPoolMXBean mbean : mbeans) {
            if (mbean != null) {
                MemoryUsage usage = mbean.getUsage();
                // Pools report -1 for an undefined init or max, so those are left out of the sums
                // rather than subtracted; for example, maxes of 100 MB, -1 and 300 MB sum to 400
                // MB.
                initValue = usage.getInit() < 0L ? initValue : initValue + usage.getInit();
                usedValue = usedValue + usage.getUsed();
                committedValue = committedValue + usage.getCommitted();
                maxValue = usage.getMax() < 0L ? maxValue : maxValue + usage.getMax();
            }
        }
        MemoryUsage usage = new MemoryUsage(initValue, usedValue, committedValue, maxValue);

        ms.add(new Measurement(usedId.withTag("memtype", "HEAP"), timestamp, usage.getUsed()));
        ms.add(new Measurement(committedId.withTag("memtype", "HEAP"), timestamp, usage.getCommitted()));
        ms.add(new Measurement(maxId.withTag("memtype", "HEAP"), timestamp, usage.getMax()));

        // Used over summed max; for example, 930 MB of 1000 MB gives 0.93, which passes the 0.91
        // check below.
        Double rate = (double) usage.getUsed() / usage.getMax();

        logger.debug("rate = {}", rate);

        // dump a histogram at most once a minute while heap usage stays high
        long now = System.currentTimeMillis();
        // A zero timestamp lets the first dump run as soon as the rate is high; later dumps need
        // more than 60000 ms since the last attempt.
        if (rate > 0.91 && (this.timestamp == 0 || (now - this.timestamp) > 60000)) {
            try {
                autoJmap();
            } finally {
                // Recording the time in finally means an attempt that throws or returns false
                // still waits a minute before it is retried.
                this.timestamp = now;
            }

        }
        return ms;
    }


    /**
     * Returns false and does nothing if any of the three settings is empty; otherwise it returns
     * true as soon as the task is queued, before jmap has run or written anything.
     */
    public boolean autoJmap() {

        if (StringUtils.isEmpty(jdkHome) || StringUtils.isEmpty(path) || StringUtils.isEmpty(pid)) {
            logger.error("auto jmap ERROR : jdkHome = {}, path = {}, pid = {}", jdkHome, path, pid);
            return false;
        }
        final File histogram = new File(path + "/logs/",
                "auto-jmap-histo-" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis())));
        String command = "jmap";
        if (StringUtils.hasText(jdkHome)) {
            // Removes every "jre" from java.home and appends bin/jmap, so /opt/jdk/jre becomes
            // /opt/jdk//bin/jmap; a whitespace-only home falls back to plain jmap on the PATH.
            command = jdkHome.replace("jre", "") + "/bin/jmap";
        }
        final String jmapCommand = command;
        // Creates the logs directory if it is missing; the result is not checked, so a failure
        // shows up later as an IOException from FileOutputStream.
        histogram.getParentFile().mkdirs();

        ExecutorFactory.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    PrintWriter printWriter = new PrintWriter(
                            new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(histogram))));
                    BufferedReader input = null;
                    try {
                        // stderr is passed through to this JVM's stderr, and stdin is closed right
                        // away so jmap has no input to wait on.
                        Process process = new ProcessBuilder(jmapCommand, "-histo", pid)
                                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                        process.getOutputStream().close();
                        input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        // Copies jmap's stdout into the histogram file line by line until the
                        // process closes it.
                        while ((line = input.readLine()) != null) {
                            printWriter.println(line);
                        }
                        printWriter.flush();
                    } finally {
                        if (input != null) {
                            input.close();
                        }
                        if (printWriter != null) {
                            printWriter.close();
                        }
                    }
                } catch (IOException e) {
                    // Failures to start jmap or to open or write the file are only logged; the
                    // task ends and measure is unaffected.
                    logger.error(e.getMessage());
                }
            }
        });
        return true;
    }

}
