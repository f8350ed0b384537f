/*
 * Holds one ServiceConfigBean for this application and keeps it current. The constructor sets the
 * name and address, and init, run after property injection, switches alerts off and copies four
 * thresholds from properties or their defaults. getServiceConfigBean, exposed as a JMX operation,
 * asks the poller service for this app's alert config and overwrites the bean's fields when the
 * body's code is 200. get returns that same mutable bean, so holders see later updates in place.
 */
package com.sohu.tv.index.cloud.metrics.service;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 从服务端获取此应用的监控配置信息
 */
@ManagedResource
public class ConfigService {

    private static final Logger log = LoggerFactory.getLogger(ConfigService.class);

    /**
     * Created once in the constructor and never replaced; only its fields change.
     */
    private ServiceConfigBean serviceConfigBean;
    private RestTemplate restTemplate;
    //应用名称
    private String appName;
    //应用地址
    private String serverIP;
    //各项告警配置,如果设置了配置中心，则使用配置中心的值
    @Value("${cloud-metrics.alert.jvm-gc-pause.threshold-in-millisecond:1000}")
    private int gcPauseAlertThresholdInMillisecond;
    /**
     * Defaults after the colon apply when the property is absent: 10 here, 70 percent for memory
     * and 50 percent for the Tomcat thread pool below.
     */
    @Value("${cloud-metrics.alert.logback-exception-qps.threshold:10}")
    private int logbackExceptionQPSAlertThreshold;
    @Value("${cloud-metrics.alert.memory-usage.threshold-percent:70}")
    private int memoryUsageAlertThresholdPercent;
    @Value("${cloud-metrics.alert.tomcat-thread-pool-usage.threshold-percent:50}")
    private int tomcatThreadPoolUsageAlertThresholdPercent;
    private String pollerServiceName;

    public ConfigService(RestTemplate restTemplate, String appName, String serverIP, String pollerServiceName) {
        this.appName = appName;
        this.restTemplate = restTemplate;
        this.serverIP = serverIP;
        this.pollerServiceName = pollerServiceName;
        serviceConfigBean = new ServiceConfigBean();
        serviceConfigBean.setAppName(appName);
        serviceConfigBean.setServerIP(serverIP);
    }

    /**
     * Until a successful fetch sets alert_type, the type stays -1, so every send is SILENT.
     */
    @PostConstruct
    public void init() {
        //初始化，关闭所有的告警
        serviceConfigBean.setType(AlertService.AlertType.SILENT.getType());
        //各项告警配置,如果设置了配置中心，则使用配置中心的值
        serviceConfigBean.setGcPauseAlertThresholdInMillisecond(gcPauseAlertThresholdInMillisecond);
        serviceConfigBean.setLogbackExceptionQPSAlertThreshold(logbackExceptionQPSAlertThreshold);
        serviceConfigBean.setMemoryUsageAlertThresholdPercent(memoryUsageAlertThresholdPercent);
        serviceConfigBean.setTomcatThreadPoolUsageAlertThresholdPercent(tomcatThreadPoolUsageAlertThresholdPercent);
    }


    public ServiceConfigBean get() {
        return this.serviceConfigBean;
    }


    @ManagedOperation
    public void getServiceConfigBean() {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder
                    .fromUriString("http://" + pollerServiceName + "/api/app/alertconfig")
                    .queryParam("appName", appName);
            // The body is read as a String and parsed here, so its JSON shape is checked only by
            // the getters below.
            String returnData = restTemplate.getForObject(builder.buildAndExpand().toUri(), String.class);
            log.debug("getServiceConfigBean from poller server, response: {}", returnData);
            JSONObject jsonObject = new JSONObject(returnData);
            // The success test uses the code field inside the body, not the HTTP status.
            int code = jsonObject.getInt("code");
            //请求失败
            if (code != 200) {
                log.warn("get app info from poller failed, msg is " + jsonObject.getString("msg"));
                return;
            }
            // A missing or mistyped key throws part way, leaving earlier fields updated and later
            // ones as they were.
            JSONObject dataObject = jsonObject.getJSONObject("data");
            serviceConfigBean.setAppName(appName);
            serviceConfigBean.setServerIP(serverIP);
            //告警间隔
            serviceConfigBean.setAlertIntervalInMinute(dataObject.getInt("time_interval"));
            serviceConfigBean.setType(dataObject.getInt("alert_type"));
            serviceConfigBean.setWeChatReceivers(dataObject.getString("weChats"));
            serviceConfigBean.setMailReceivers(dataObject.getString("emails"));
            serviceConfigBean.setTomcatThreadPoolUsageAlertThresholdPercent(dataObject.getInt("tomcatThreadPoolUsageAlertThresholdPercent"));
            serviceConfigBean.setMemoryUsageAlertThresholdPercent(dataObject.getInt("memoryUsageAlertThresholdPercent"));
            serviceConfigBean.setLogbackExceptionQPSAlertThreshold(dataObject.getInt("logbackExceptionQPSAlertThreshold"));
            serviceConfigBean.setGcPauseAlertThresholdInMillisecond(dataObject.getInt("gcPauseAlertThresholdInMillisecond"));
        } catch (Exception exception) {
            // Any failure is only logged, and the bean keeps its previous values.
            log.warn("getServiceConfigBean from poller failed, " + exception.getMessage());
        }
    }

}
