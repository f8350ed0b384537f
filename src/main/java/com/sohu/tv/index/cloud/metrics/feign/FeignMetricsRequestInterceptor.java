/*
 * Feign request interceptor with a configurable metric name, defaulting to "rest".
 */
package com.sohu.tv.index.cloud.metrics.feign;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.beans.factory.annotation.Value;

/**
 * 
 * feign请求拦截器，读取请求的方法和请求信息
 * @see feign.RequestInterceptor
 *
 */
public class FeignMetricsRequestInterceptor implements RequestInterceptor {
	
	@Value("${feign.client.metricName:rest}")
	private String metricName;

    /**
     * Reads the method and request from the template without keeping them, so the outgoing request
     * is unchanged.
     */
    public void apply(RequestTemplate template) {
        template.method();
        template.request();
    }

}
