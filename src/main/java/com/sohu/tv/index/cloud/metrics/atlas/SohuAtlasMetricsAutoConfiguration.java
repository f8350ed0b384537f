/*
 * Wires Atlas metric publishing, the alert post processors and the remote config and alert
 * services. Tags from every AtlasTagProvider bean go into the observer, which posts through a
 * RestTemplate with 2-second timeouts. The exporter polls the Servo registry, drops excluded
 * names, including the Hystrix ones merged in here, and then feeds the same metrics to the alert
 * post processors. ConfigService and AlertService reach their servers through a load-balanced
 * RestTemplate, and ConfigService is refreshed in the background every minute once the application
 * has started.
 */
package com.sohu.tv.index.cloud.metrics.atlas;

import com.netflix.servo.MonitorRegistry;
import com.netflix.servo.publish.MonitorRegistryMetricPoller;
import com.netflix.servo.tag.BasicTagList;
import com.sohu.tv.index.cloud.metrics.processor.ExporterPostProcessor;
import com.sohu.tv.index.cloud.metrics.processor.GCPauseAlertExporterPostProcessor;
import com.sohu.tv.index.cloud.metrics.processor.LogbackExceptionQPSAlertExporterPostProcessor;
import com.sohu.tv.index.cloud.metrics.processor.MemoryUsageAlertExporterPostProcessor;
import com.sohu.tv.index.cloud.metrics.processor.TomcatThreadPoolUsageAlertExporterPostProcessor;
import com.sohu.tv.index.cloud.metrics.service.AlertService;
import com.sohu.tv.index.cloud.metrics.service.ConfigService;
import com.sohu.tv.index.cloud.metrics.util.HystrixUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.actuate.metrics.export.Exporter;
import org.springframework.boot.actuate.metrics.export.TriggerProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnJava;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.netflix.metrics.atlas.AtlasMetricObserverConfigBean;
import org.springframework.cloud.netflix.metrics.atlas.AtlasTagProvider;
import org.springframework.cloud.netflix.metrics.servo.ServoMetricsAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Active only on Java 8 or newer, with both Spectator and the Boot actuator Exporter on the
 * classpath. Importing the Servo auto-configuration supplies the MonitorRegistry that the exporter
 * bean needs.
 */
@ConditionalOnJava(ConditionalOnJava.JavaVersion.EIGHT)
@Configuration
@ConditionalOnClass(name = {"com.netflix.spectator.api.Registry",
        "org.springframework.boot.actuate.metrics.export.Exporter"})
@Import(ServoMetricsAutoConfiguration.class)
public class SohuAtlasMetricsAutoConfiguration {

    @Value("${spring.metrics.export.warn-size:800}")
    private int warnSize;

    // Both service names are handed to the service constructors and resolved through the
    // load-balanced metricsRestTemplate.
    @Value("${poller.service.name:cloud.poller-server.online}")
    private String pollerServiceName;

    @Value("${alert.service.name:cloud.alert-server.online}")
    private String alertServiceName;

    // 用于注入自定义tag实现
    @Autowired(required = false)
    private Collection<AtlasTagProvider> tagProviders;

    // When no bean named atlasRestTemplate exists, the field keeps this new instance. In either
    // case atlasObserver replaces its request factory, so a factory set on a supplied template is
    // lost.
    @Autowired(required = false)
    @Qualifier("atlasRestTemplate")
    private RestTemplate restTemplate = new RestTemplate();

    /**
     * 度量默认推送地址
     */
    private static final String DEFAULT_ATLAS_URI = "http://metrics.example/api/v1/publish/";
    
    static {
    	// These properties are set in a static block so they exist as soon as the class is
    	// initialized, before any bean here is built. Hystrix reads its publisher plugin property
    	// only when it first resolves that plugin, so the override takes effect only if Hystrix
    	// has not resolved it earlier.
    	System.setProperty("servo.pollers", "10000");
        // 修改Hystrix的Publisher实现使用Cloud的Publisher
        System.setProperty("hystrix.plugin.HystrixMetricsPublisher.implementation",
                "com.sohu.tv.index.cloud.metrics.hystrix.HystrixCloudMetricsPublisher");
    }

    @Bean
    public AtlasMetricObserverConfigBean atlasObserverConfig() {
        AtlasMetricObserverConfigBean configBean = new AtlasMetricObserverConfigBean();
        // The default URI is applied only when the newly built bean carries a blank one.
        if (StringUtils.isBlank(configBean.getUri())) {
            configBean.setUri(DEFAULT_ATLAS_URI);
        }
        return configBean;
    }
    
    // Defined only when no bean named atlasCustomTagProvider exists, so an application can supply
    // its own common tags under that name.
    @Bean
    @ConditionalOnMissingBean(name = "atlasCustomTagProvider")
    public AtlasTagProvider atlasCommonTags(@Value("${spring.application.name}") String appName,
    										@Value("${spring.cloud.client.ipAddress}") final String ip,
                                            @Value("${server.port}") final int port) {
        return () -> {
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("app", appName);
            tagMap.put("node", ip + "-" + port);
            return tagMap;
        };
    }

    @Bean
    public SohuAtlasMetricObserver atlasObserver(@Value("${spring.application.name}") String appName,
                                                 AtlasMetricObserverConfigBean atlasObserverConfig) {

        // copy returns a new list rather than changing this one, so the result is reassigned on
        // every tag. Tags with null values are skipped, and providers are visited in the injected
        // collection's order.
        BasicTagList tags = (BasicTagList) BasicTagList.EMPTY;
        if (tagProviders != null) {
            for (AtlasTagProvider tagProvider : tagProviders) {
                for (Map.Entry<String, String> tag : tagProvider.defaultTags().entrySet()) {
                    if (tag.getValue() != null) {
                        tags = tags.copy(tag.getKey(), tag.getValue());
                    }
                }
            }
        }

        // Each of the three timeouts is 2000 ms, bounding how long a publish can wait for a pooled
        // connection, for the connect and for the read.
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        // 设置从连接池获取连接的超时时间
        httpRequestFactory.setConnectionRequestTimeout(2000);
        // 设置建立连接的超时时间
        httpRequestFactory.setConnectTimeout(2000);
        // 设置读取超时时间
        httpRequestFactory.setReadTimeout(2000);

        restTemplate.setRequestFactory(httpRequestFactory);
        return new SohuAtlasMetricObserver(atlasObserverConfig, restTemplate, tags, appName);
    }

    @Bean
    public Exporter exporter(SohuAtlasMetricObserver observer,
                             MonitorRegistry monitorRegistry,
                             TriggerProperties trigger,
                             List<ExporterPostProcessor> exporterPostProcessorList) {
    	// 统一在exporter配置处理
    	if (trigger != null) {
    		// The excludes are merged on the shared TriggerProperties bean before the exporter is
    		// built, because the exporter's constructor reads the exclude array from it only once.
    		addExclude(trigger);
    	}
        return new AtlasFilterExporter(observer, new MonitorRegistryMetricPoller(monitorRegistry), trigger, warnSize,
                exporterPostProcessorList);
    }
    
    // Builds the union of the configured excludes and HystrixUtil.excludeMetrics(). A null array
    // counts as empty and duplicates collapse; pattern order is lost, which matching does not
    // depend on.
    private void addExclude(TriggerProperties trigger) {
        String[] excludes = trigger.getExcludes();
        Set<String> set = new HashSet<>();
        if (excludes != null) {
            set.addAll(Arrays.asList(excludes));
        }
        // 追加hystrix度量到排除列表
        set.addAll(HystrixUtil.excludeMetrics());
        trigger.setExcludes(set.toArray(new String[0]));
    }
    
    // Each alert post processor is created only when the context has no bean of that type, so an
    // application can replace it.
    @Bean
    @ConditionalOnMissingBean
    public GCPauseAlertExporterPostProcessor gcPauseAlertExporterPostProcessor(ConfigService configService,
                                                                               AlertService alertService) {
        return new GCPauseAlertExporterPostProcessor(configService, alertService);
    }

    @Bean
    @ConditionalOnMissingBean
    public MemoryUsageAlertExporterPostProcessor memoryUsageAlertExporterPostProcessor(ConfigService configService,
                                                                                       AlertService alertService) {
        return new MemoryUsageAlertExporterPostProcessor(configService, alertService);
    }

    @Bean
    @ConditionalOnMissingBean
    public TomcatThreadPoolUsageAlertExporterPostProcessor tomcatThreadPoolUsageAlertExporterPostProcessor(
            ConfigService configService,
            AlertService alertService) {
        return new TomcatThreadPoolUsageAlertExporterPostProcessor(configService, alertService);
    }
    
    @Bean
    @ConditionalOnMissingBean
    public LogbackExceptionQPSAlertExporterPostProcessor logbackExceptionQPSAlertExporterPostProcessor(
    		ConfigService configService,
            AlertService alertService) {
        return new LogbackExceptionQPSAlertExporterPostProcessor(configService, alertService);
    }

    /**
     * 通过注册中心负载均衡调用服务
     */
    @Bean(name = "metricsRestTemplate")
    @LoadBalanced
    public RestTemplate restTemplate() {
        // Because of @LoadBalanced, the host part of each URL is treated as a service name
        // resolved through the registry, such as the poller and alert service names above.
        return new RestTemplate();
    }

    @Bean("metricsConfigService")
    @ConditionalOnMissingBean
    public ConfigService configService(@Qualifier("metricsRestTemplate") RestTemplate restTemplate,
                                       @Value("${spring.application.name}") String appName,
                                       @Value("${spring.cloud.client.ipAddress}") String serverIP) {
        // Registered under the name metricsConfigService; the poller service name comes from the
        // field, not from a parameter.
        return new ConfigService(restTemplate, appName, serverIP, pollerServiceName);
    }

    @Bean
    @ConditionalOnMissingBean
    public AlertService alertService(@Qualifier("metricsRestTemplate") RestTemplate restTemplate) {
        return new AlertService(restTemplate, alertServiceName);
    }

    /**
     * 初始化配置信息，并每分钟刷新
     */
    @Bean
    public CommandLineRunner initConfigService(ConfigService configService) {
        // Runs after the application has started. The first fetch happens immediately, then one
        // more every minute at a fixed rate on a single daemon thread that does not keep the JVM
        // alive. If a fetch throws, the executor suppresses all later runs.
        return strings -> Executors.newSingleThreadScheduledExecutor(r -> {
            SecurityManager s = System.getSecurityManager();
            ThreadGroup mGroup = (s == null) ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
            String name = ConfigService.class.getSimpleName() + "-getServiceConfigBean";
            // The last argument is the stack size, where 0 means the platform default.
            Thread thread = new Thread(mGroup, r, name, 0);
            thread.setDaemon(true);
            return thread;
        }).scheduleAtFixedRate(configService::getServiceConfigBean, 0, 1, TimeUnit.MINUTES);
    }
}
