/*
 * Pushes each batch of Servo metrics to Atlas by delegating to Spring Cloud's AtlasMetricObserver,
 * with the common tags given to the constructor; the only addition is a debug line naming the app
 * and the batch size before each push.
 */
package com.sohu.tv.index.cloud.metrics.atlas;

import com.netflix.servo.Metric;
import com.netflix.servo.tag.BasicTagList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.metrics.atlas.AtlasMetricObserver;
import org.springframework.cloud.netflix.metrics.atlas.AtlasMetricObserverConfigBean;
import org.springframework.web.client.RestTemplate;

/**
 * 将过滤后的度量连同公共tag推送到Atlas，推送本身交给Spring Cloud的AtlasMetricObserver
 */
public class SohuAtlasMetricObserver extends AtlasMetricObserver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String appName;

    public SohuAtlasMetricObserver(AtlasMetricObserverConfigBean config, RestTemplate restTemplate,
                                   BasicTagList commonTags, String appName) {
        super(config, restTemplate, commonTags);
        this.appName = appName;
    }

    @Override
    public void update(List<Metric> metrics) {
        // Parameterized logging, so no message string is built unless debug is enabled.
        logger.debug("{} push {} metrics to atlas", appName, metrics.size());
        super.update(metrics);
    }
}
