/*
 * Plain mutable holder for one application's alert settings: name, address, receivers, the numeric
 * alert type, the alert interval in minutes and four thresholds. ConfigService creates and fills
 * it, and its values feed AlertService calls. Setters store values as given, with no range checks
 * and no locking, and unset fields stay null or 0.
 */
package com.sohu.tv.index.cloud.metrics.service;

public class ServiceConfigBean {

    private String appName;
    private String serverIP;
    /**
     * Kept as one string exactly as the poller sent it; AlertService.send also builds its alert
     * key from it.
     */
    private String mailReceivers;
    private String weChatReceivers;
    /**
     * Uses AlertService.AlertType codes: -1 silent, 0 mail and WeChat, 1 mail, 2 WeChat; fromType
     * turns any other number into silent.
     */
    private int type;
    //告警间隔
    private int alertIntervalInMinute;
    //各项告警配置,如果设置了配置中心，则使用配置中心的值
    private int gcPauseAlertThresholdInMillisecond;
    private int logbackExceptionQPSAlertThreshold;
    /**
     * Whole percentages: 70 means 70 percent, with no check that values stay between 0 and 100.
     */
    private int memoryUsageAlertThresholdPercent;
    private int TomcatThreadPoolUsageAlertThresholdPercent;

    public String getAppName() {
        return appName;
    }

    public String getServerIP() {
        return serverIP;
    }

    public String getMailReceivers() {
        return mailReceivers;
    }

    public String getWeChatReceivers() {
        return weChatReceivers;
    }

    public int getType() {
        return type;
    }

    public int getAlertIntervalInMinute() {
        return alertIntervalInMinute;
    }

    public int getGcPauseAlertThresholdInMillisecond() {
        return gcPauseAlertThresholdInMillisecond;
    }

    public int getLogbackExceptionQPSAlertThreshold() {
        return logbackExceptionQPSAlertThreshold;
    }

    public int getMemoryUsageAlertThresholdPercent() {
        return memoryUsageAlertThresholdPercent;
    }

    public int getTomcatThreadPoolUsageAlertThresholdPercent() {
        return TomcatThreadPoolUsageAlertThresholdPercent;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public void setMailReceivers(String mailReceivers) {
        this.mailReceivers = mailReceivers;
    }

    public void setWeChatReceivers(String weChatReceivers) {
        this.weChatReceivers = weChatReceivers;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAlertIntervalInMinute(int alertIntervalInMinute) {
        this.alertIntervalInMinute = alertIntervalInMinute;
    }

    public void setGcPauseAlertThresholdInMillisecond(int gcPauseAlertThresholdInMillisecond) {
        this.gcPauseAlertThresholdInMillisecond = gcPauseAlertThresholdInMillisecond;
    }

    public void setLogbackExceptionQPSAlertThreshold(int logbackExceptionQPSAlertThreshold) {
        this.logbackExceptionQPSAlertThreshold = logbackExceptionQPSAlertThreshold;
    }

    public void setMemoryUsageAlertThresholdPercent(int memoryUsageAlertThresholdPercent) {
        this.memoryUsageAlertThresholdPercent = memoryUsageAlertThresholdPercent;
    }

    public void setTomcatThreadPoolUsageAlertThresholdPercent(int TomcatThreadPoolUsageAlertThresholdPercent) {
        this.TomcatThreadPoolUsageAlertThresholdPercent = TomcatThreadPoolUsageAlertThresholdPercent;
    }

    /**
     * Prints all ten fields through their getters; unset strings show as null and unset numbers as
     * 0.
     */
    @Override
    public String toString() {
        return "ServiceConfigBean(appName=" + this.getAppName() + ", serverIP=" + this.getServerIP() + ", mailReceivers=" + this.getMailReceivers() + ", weChatReceivers=" + this.getWeChatReceivers() + ", type=" + this.getType() + ", alertIntervalInMinute=" + this.getAlertIntervalInMinute() + ", gcPauseAlertThresholdInMillisecond=" + this.getGcPauseAlertThresholdInMillisecond() + ", logbackExceptionQPSAlertThreshold=" + this.getLogbackExceptionQPSAlertThreshold() + ", memoryUsageAlertThresholdPercent=" + this.getMemoryUsageAlertThresholdPercent() + ", TomcatThreadPoolUsageAlertThresholdPercent=" + this.getTomcatThreadPoolUsageAlertThresholdPercent() + ")";
    }
}
