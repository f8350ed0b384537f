/*
 * Checks CloudHeapMeter against fake memory pools built as proxies. Its measurements should sum
 * used, committed and max over the pools. A heap above 91% full should make it run jmap -histo
 * through a FakeJdk and write one log file, at most once a minute and only when a pid is given.
 * The one-minute limit is tested by moving the meter's private timestamp back.
 */
package com.sohu.tv.index.cloud.metrics.jvm;

import static org.assertj.core.api.Assertions.assertThat;

import com.netflix.spectator.api.DefaultRegistry;
import com.netflix.spectator.api.Measurement;
import com.netflix.spectator.api.Registry;
import com.sohu.tv.index.cloud.metrics.FakeJdk;
import com.sohu.tv.index.cloud.metrics.util.ReflectUtil;

import java.io.File;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CloudHeapMeterTest {

    private final Registry registry = new DefaultRegistry();

    /**
     * Every call on the proxy except getUsage answers MemoryType.HEAP, so getType reports a heap
     * pool and getUsage gives the fixed usage.
     */
    private static MemoryPoolMXBean pool(long init, long used, long committed, long max) {
        MemoryUsage usage = new MemoryUsage(init, used, committed, max);
        return (MemoryPoolMXBean) Proxy.newProxyInstance(CloudHeapMeterTest.class.getClassLoader(),
                new Class<?>[] {MemoryPoolMXBean.class},
                (proxy, method, args) -> method.getName().equals("getUsage") ? usage : MemoryType.HEAP);
    }

    /**
     * Keys the measurements by metric name alone, so a repeated name keeps the last value.
     */
    private static Map<String, Double> values(CloudHeapMeter meter) {
        Map<String, Double> values = new HashMap<>();
        for (Measurement m : meter.measure()) {
            values.put(m.id().name(), m.value());
        }
        return values;
    }

    @Test
    public void sumsThePoolsSkippingUndefinedInitAndMax() {
        // Expected sums are used 100 + 50 = 150 and committed 200 + 60 = 260. Max is 1000 because
        // the second pool's -1 counts as undefined, and the null entry must be passed over.
        List<MemoryPoolMXBean> pools = Arrays.asList(pool(10, 100, 200, 1000), pool(-1, 50, 60, -1), null);
        CloudHeapMeter meter = new CloudHeapMeter(registry, pools, null, null, null);

        assertThat(values(meter)).containsEntry("cloud.jvm.memory.used", 150.0)
                .containsEntry("cloud.jvm.memory.committed", 260.0).containsEntry("cloud.jvm.memory.max", 1000.0);
    }

    @Test
    public void writesAHistogramAbove91PercentAtMostOnceAMinute() throws Exception {
        FakeJdk jdk = new FakeJdk();
        List<MemoryPoolMXBean> at91 = Arrays.asList(pool(0, 910, 1000, 1000));
        // 910 of 1000 is exactly 91%, which must not trigger a histogram.
        values(new CloudHeapMeter(registry, at91, jdk.home.getPath(), jdk.userDir.getPath(), "4242"));
        assertThat(jdk.calls()).isEmpty();

        List<MemoryPoolMXBean> at92 = Arrays.asList(pool(0, 920, 1000, 1000));
        CloudHeapMeter meter = new CloudHeapMeter(registry, at92, jdk.home.getPath(), jdk.userDir.getPath(), "4242");
        values(meter);
        // The second measure falls within the same minute, so only one jmap call is expected.
        values(meter);
        assertThat(jdk.calls()).containsExactly("jmap -histo 4242");
        File[] files = new File(jdk.userDir, "logs").listFiles();
        assertThat(files).hasSize(1);
        assertThat(files[0].getName()).startsWith("auto-jmap-histo-");

        // Moving the timestamp back 60001 ms, just over a minute, lets the next measure run jmap
        // again.
        ReflectUtil.setFieldObject(meter, CloudHeapMeter.class, "timestamp", System.currentTimeMillis() - 60001);
        values(meter);
        assertThat(jdk.calls()).hasSize(2);
    }

    @Test
    public void writesNothingWithoutPid() throws Exception {
        FakeJdk jdk = new FakeJdk();
        List<MemoryPoolMXBean> full = Arrays.asList(pool(0, 1000, 1000, 1000));
        values(new CloudHeapMeter(registry, full, jdk.home.getPath(), jdk.userDir.getPath(), null));
        assertThat(jdk.calls()).isEmpty();
        assertThat(new File(jdk.userDir, "logs")).doesNotExist();
    }
}
