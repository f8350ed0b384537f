/*
 * Contract for a step that receives each exported batch of metrics.
 */
package com.sohu.tv.index.cloud.metrics.processor;

import com.netflix.servo.Metric;

import java.util.List;

public interface ExporterPostProcessor {
    void process(List<Metric> metrics);
}
