/*
 * Selects which polled Servo metrics are sent to Atlas on each export. export() polls every
 * registered metric and keeps those whose configured name passes the include/exclude patterns,
 * which are read once from the trigger properties at construction. It hands the kept list to the
 * observer, then passes the same list to each post processor in list order. When the kept count
 * exceeds warnSize a warning is logged, but no metrics are dropped.
 */
package com.sohu.tv.index.cloud.metrics.atlas;

import com.netflix.servo.Metric;
import com.netflix.servo.publish.BasicMetricFilter;
import com.netflix.servo.publish.MetricPoller;
import com.sohu.tv.index.cloud.metrics.processor.ExporterPostProcessor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.metrics.export.Exporter;
import org.springframework.boot.actuate.metrics.export.TriggerProperties;
import org.springframework.util.ObjectUtils;
import org.springframework.util.PatternMatchUtils;

/**
 * 根据include/exclude过滤出本次需要推送的度量
 */
public class AtlasFilterExporter implements Exporter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private SohuAtlasMetricObserver observer;

    private MetricPoller poller;

    private String[] includes = {};
    
    private String[] excludes = {};
    
    private int warnSize;
    
    private List<ExporterPostProcessor> exporterPostProcessorList;

    public AtlasFilterExporter(SohuAtlasMetricObserver observer, MetricPoller poller, TriggerProperties trigger,
                               int warnSize,
                               List<ExporterPostProcessor> exporterPostProcessorList) {
        super();
        this.observer = observer;
        this.poller = poller;
        if (trigger != null) {
	        this.includes = trigger.getIncludes();
	        this.excludes = trigger.getExcludes();
        }
        this.warnSize = warnSize;
        this.exporterPostProcessorList = exporterPostProcessorList;
    }

    @Override
    public void export() {
        List<Metric> metrics = poller.poll(BasicMetricFilter.MATCH_ALL);
        List<Metric> copyMetrics = new ArrayList<>();
        for (Metric metric : metrics) {
            if (isMatch(metric)) {
                logger.debug("push-metric:{}", metric);
                copyMetrics.add(metric);
            } else {
                logger.debug("ignore-metric:{}", metric);
            }
        }
        // The count is taken after filtering, so excluded metrics never trigger the warning.
        if (copyMetrics.size() > warnSize) {
            logger.warn("export to atlas metrics to much size={}", copyMetrics.size());
        }
        // The observer runs first; if it throws, the post processors never see this batch.
        observer.update(copyMetrics);
        // post process
        exporterPostProcessorList.stream().forEach(processor -> processor.process(copyMetrics));
    }

    private boolean isMatch(Metric metric) {
        // A metric without a config has no name to match, so it is skipped.
        if (metric == null || metric.getConfig() == null) {
            return false;
        }
        String[] includes = this.includes;
        String[] excludes = this.excludes;
        String name = metric.getConfig().getName();
        // Includes restrict only when non-empty, so an empty include list admits every name, and
        // excludes are checked after that. Patterns use simple '*' wildcards. For example,
        // includes {"jvm.*"} with excludes {"jvm.gc*"} keep jvm.memory but drop jvm.gc.pause, and
        // tomcat.threads is dropped because it matches no include.
        if (!ObjectUtils.isEmpty(includes) && !PatternMatchUtils.simpleMatch(includes, name)) {
	        return false;
        }
        return !PatternMatchUtils.simpleMatch(excludes, name);
    }

}
