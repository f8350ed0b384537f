/*
 * Spectator meter over one BufferPoolMXBean whose measure() emits two readings under ids separate
 * from the meter's own cloud.jvm.buffer id; each call reads the bean live, so no value is cached.
 */
package com.sohu.tv.index.cloud.metrics.jvm;

import com.netflix.spectator.api.AbstractMeter;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Measurement;
import com.netflix.spectator.api.Registry;

import java.lang.management.BufferPoolMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * One buffer pool's buffer count and memory used, tagged with the pool name.
 */
public class CloudBufferPoolMeter extends AbstractMeter<BufferPoolMXBean> {

    private final Id countId;
    private final Id memoryUsedId;

    CloudBufferPoolMeter(Registry registry, BufferPoolMXBean mbean) {
        super(registry.clock(), registry.createId("cloud.jvm.buffer").withTag("id", mbean.getName()), mbean);

        // Ids are built once, since the pool name never changes for a given bean.
        countId = registry.createId("cloud.jvm.buffer.count").withTag("id", mbean.getName());
        memoryUsedId = registry.createId("cloud.jvm.buffer.memoryUsed").withTag("id", mbean.getName());
    }

    @Override
    public Iterable<Measurement> measure() {
        long timestamp = clock.wallTime();
        BufferPoolMXBean mbean = ref.get();
        List<Measurement> ms = new ArrayList<>();
        // AbstractMeter keeps the bean weakly, so ref.get() may be null; then the meter reports an
        // empty list instead of failing.
        if (mbean != null) {
            ms.add(new Measurement(countId, timestamp, mbean.getCount()));
            ms.add(new Measurement(memoryUsedId, timestamp, mbean.getMemoryUsed()));
        }
        return ms;
    }
}
