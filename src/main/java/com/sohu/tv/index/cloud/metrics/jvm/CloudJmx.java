/*
 * Registers one meter for each platform memory pool and each buffer pool. It also gathers the
 * pools of type HEAP into the caller's list, so that a single CloudHeapMeter can sum them.
 */
package com.sohu.tv.index.cloud.metrics.jvm;

import com.netflix.spectator.api.Registry;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

import org.springframework.core.env.Environment;
import org.springframework.util.CollectionUtils;

/**
 * Registers meters for the platform memory pool and buffer pool MXBeans.
 */
public class CloudJmx {
    private CloudJmx() {}
    
    public static void registerStandardMXBeans(Registry registry, Environment environment, List<MemoryPoolMXBean> allHeapMbean) {
        List<MemoryPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(MemoryPoolMXBean.class);
        for (MemoryPoolMXBean mbean : pools) {
            registry.register(new CloudMemoryPoolMeter(registry, mbean));
            // The caller's list is filled in place, and that same list is handed to the heap
            // meter, which reads it on every measure.
            if (mbean.getType().name().equals("HEAP")) {
                allHeapMbean.add(mbean);
            }
        }
        if (!CollectionUtils.isEmpty(allHeapMbean)) {
            // java.home, user.dir and PID come from the Spring Environment; if any is missing,
            // only the jmap dump is disabled. No heap meter is registered when no pool is of type
            // HEAP.
            registry.register(new CloudHeapMeter(registry, allHeapMbean, environment.getProperty("java.home"), environment.getProperty("user.dir"), environment.getProperty("PID")));
        }
        List<BufferPoolMXBean> bufferPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        for (BufferPoolMXBean mbean : bufferPools) {
            registry.register(new CloudBufferPoolMeter(registry, mbean));
        }
    }
}
