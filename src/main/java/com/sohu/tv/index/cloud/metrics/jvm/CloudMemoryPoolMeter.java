/*
 * Spectator meter over one MemoryPoolMXBean that emits used, committed and max bytes on each
 * measure(), all read from a single getUsage() snapshot and stamped with one wall-clock time. The
 * pool name tag is fixed at construction; the memtype tag is added per call from the bean's type.
 */
package com.sohu.tv.index.cloud.metrics.jvm;

import com.netflix.spectator.api.AbstractMeter;
import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Measurement;
import com.netflix.spectator.api.Registry;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

/**
 * One memory pool's used, committed and max, tagged with the pool name and its memory type.
 */
public class CloudMemoryPoolMeter extends AbstractMeter<MemoryPoolMXBean> {

    private final Id usedId;
    private final Id committedId;
    private final Id maxId;

    CloudMemoryPoolMeter(Registry registry, MemoryPoolMXBean mbean) {
        super(registry.clock(), registry.createId("cloud.jvm.memory").withTag("id", mbean.getName()), mbean);

        usedId = registry.createId("cloud.jvm.memory.used").withTag("id", mbean.getName());
        committedId = registry.createId("cloud.jvm.memory.committed").withTag("id", mbean.getName());
        maxId = registry.createId("cloud.jvm.memory.max").withTag("id", mbean.getName());
    }

    @Override
    public Iterable<Measurement> measure() {
        long timestamp = clock.wallTime();
        MemoryPoolMXBean mbean = ref.get();
        List<Measurement> ms = new ArrayList<>();
        if (mbean != null) {
            // MemoryType.name() gives HEAP or NON_HEAP, so each reading carries one of those two
            // values.
            String memtype = mbean.getType().name();
            MemoryUsage usage = mbean.getUsage();
            ms.add(new Measurement(usedId.withTag("memtype", memtype), timestamp, usage.getUsed()));
            ms.add(new Measurement(committedId.withTag("memtype", memtype), timestamp, usage.getCommitted()));
            // MemoryUsage reports -1 for max when the pool has no defined limit, and that value is
            // passed through as is.
            ms.add(new Measurement(maxId.withTag("memtype", memtype), timestamp, usage.getMax()));
        }
        return ms;
    }
}
