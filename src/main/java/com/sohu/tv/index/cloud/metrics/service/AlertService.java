/*
 * Sends alert messages as a form-encoded POST to an alert service whose name is used as the URL
 * host, through the given RestTemplate. AlertType maps the numeric alert types to constants,
 * ReturnData receives the service's status and message reply, and getAlertContent builds the
 * message text. A SILENT type makes send return without any request.
 */
package com.sohu.tv.index.cloud.metrics.service;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class AlertService {

    private static final Logger log = LoggerFactory.getLogger(AlertService.class);

    private RestTemplate restTemplate;
    private String alertServiceName;


    public AlertService(RestTemplate restTemplate, String alertServiceName) {
        this.restTemplate = restTemplate;
        this.alertServiceName = alertServiceName;
    }

    /**
     * alertType must not be null, since equals is called on it. The interval and receivers are
     * passed on unchanged.
     */
    public void send(AlertType alertType, int alertIntervalInMinute,
                     String alertContent,
                     String weChatReceivers,
                     String mailReceivers,
                     String appName) {
        //不告警
        if (alertType.equals(AlertType.SILENT)) {
            return;
        }
        String url = "http://" + alertServiceName + "/alert/mul";
        MultiValueMap<String, String> postMap = new LinkedMultiValueMap<String, String>();
        postMap.add("type", String.valueOf(alertType.getType()));
        postMap.add("wx", weChatReceivers);
        postMap.add("mail", mailReceivers);
        postMap.add("interval", String.valueOf(alertIntervalInMinute));
        postMap.add("title", "cloud-metrics-alert");
        postMap.add("mess", alertContent);
        // The key joins the mail receivers and the app name with no separator: ops and shop give
        // opsshop, and a null receiver list becomes the text null.
        postMap.add("akey", mailReceivers + appName);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<MultiValueMap<String, String>>(postMap, headers);
        ReturnData returnData = restTemplate.postForObject(url, httpEntity, ReturnData.class);
        log.info("alert send response: {}", returnData.toString());
    }


    /**
     * 告警方式：不告警、邮件及微信、邮件、微信
     */
    public enum AlertType {
        SILENT(-1),
        MAIL_AND_WECHAT(0),
        MAIL(1),
        WECHAT(2);
        private int type;

        public int getType() {
            return type;
        }

        AlertType(int type) {
            this.type = type;
        }

        /**
         * Only 0, 1 and 2 map to a sending type; any other value, -1 included, gives SILENT.
         */
        public static AlertType fromType(int type) {
            if (type == 0) {
                return AlertType.MAIL_AND_WECHAT;
            } else if (type == 1) {
                return AlertType.MAIL;
            } else if (type == 2) {
                return AlertType.WECHAT;
            } else {
                return AlertType.SILENT;
            }
        }
    }

    /**
     * Reply body bean filled through its setters when RestTemplate converts the response; only its
     * text form is logged.
     */
    public static class ReturnData {
        private String status;
        private String message;

        public void setStatus(String status) {
            this.status = status;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "AlertService.ReturnData(status=" + this.getStatus() + ", message=" + this.getMessage() + ")";
        }
    }


    /**
     * Builds four label lines, each ending in a newline and a space, the last holding the current
     * local time in ISO form without a zone.
     */
    public String getAlertContent(String appName, String serverIP, String content) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("应用名称：");
        stringBuilder.append(appName + "\n ");
        stringBuilder.append("实例地址：");
        stringBuilder.append(serverIP + "\n ");
        stringBuilder.append("告警内容：");
        stringBuilder.append(content + "\n ");
        stringBuilder.append("告警时间：");
        stringBuilder.append(LocalDateTime.now().toString());
        return stringBuilder.toString();
    }

}
