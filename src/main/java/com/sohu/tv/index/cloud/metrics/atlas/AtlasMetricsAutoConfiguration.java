/*
 * Spring configuration that runs on Java 8 or later, and only when the Spectator registry,
 * actuator Exporter and Atlas configuration classes are on the classpath. It imports the Atlas
 * configuration and adds two beans. The first is a default tag provider that labels metrics with
 * the application and node. The second is an exporter that polls the Servo registry and feeds the
 * Atlas observer and post-processors.
 */
package com.sohu.tv.index.cloud.metrics.atlas;

import com.netflix.servo.MonitorRegistry;
import com.netflix.servo.publish.MonitorRegistryMetricPoller;
import com.sohu.tv.index.cloud.metrics.processor.ExporterPostProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.metrics.export.Exporter;
import org.springframework.boot.actuate.metrics.export.TriggerProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnJava;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.netflix.metrics.atlas.AtlasConfiguration;
import org.springframework.cloud.netflix.metrics.atlas.AtlasTagProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Atlas自动配置，扩展Atlas指标相关配置
 * 
 *
 */
@ConditionalOnJava(ConditionalOnJava.JavaVersion.EIGHT)
@Configuration
@ConditionalOnClass(name = { "com.netflix.spectator.api.Registry",
		"org.springframework.boot.actuate.metrics.export.Exporter",
		"org.springframework.cloud.netflix.metrics.atlas.AtlasConfiguration" })
@Import({ AtlasConfiguration.class })
public class AtlasMetricsAutoConfiguration {
	
	// Taken from spring.metrics.export.warn-size, falling back to 800, and handed unchanged to the
	// exporter built below.
	@Value("${spring.metrics.export.warn-size:800}")
	private int warnSize;

	/**
	 * 
	 * 增加全局tag
	 *
	 */
	@Bean
	@ConditionalOnMissingBean(name = "atlasCustomTagProvider")
	public AtlasTagProvider atlasCommonTags(
			@Value("${spring.application.name}") final String appName,
			@Value("${spring.cloud.client.ipAddress}") String ip, @Value("${server.port}") int port) {
		// A new map is built on each call; with ip "h1" and port 8080 the node tag reads
		// "h1-8080".
		return () -> {
			Map<String, String> tagMap = new HashMap<>();
			tagMap.put("app", appName);
			tagMap.put("node", ip + "-" + port);
			return tagMap;
		};
	}
	
	// Spring injects every ExporterPostProcessor bean in the context as the list, and the exporter
	// reuses the trigger properties for its schedule.
	@Bean
    public Exporter exporter(
    		SohuAtlasMetricObserver observer,
    		MonitorRegistry monitorRegistry,
            TriggerProperties trigger,
            List<ExporterPostProcessor> exporterPostProcessorList
    		) {
        // Polls every monitor in the Servo registry, sends results to the Atlas observer, then hands
        // them to the post-processors.
        return new AtlasFilterExporter(
        		observer,
                new MonitorRegistryMetricPoller(monitorRegistry),
                trigger, warnSize, exporterPostProcessorList);
    }
	
}
