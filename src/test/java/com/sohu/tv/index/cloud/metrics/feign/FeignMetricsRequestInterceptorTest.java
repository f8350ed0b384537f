/*
 * Checks that applying FeignMetricsRequestInterceptor leaves a POST template with path, query,
 * header and body unchanged, by comparing the request's string form before and after.
 */
package com.sohu.tv.index.cloud.metrics.feign;

import static org.assertj.core.api.Assertions.assertThat;

import feign.RequestTemplate;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FeignMetricsRequestInterceptorTest {

    @Test
    public void leavesTheRequestAsItWas() {
        RequestTemplate template = new RequestTemplate().method("POST").append("/orders").query("id", "7")
                .header("X-Trace", "abc").body("{\"n\":1}".getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        // The string form covers method, URL, headers and body in one comparison.
        String before = template.request().toString();

        new FeignMetricsRequestInterceptor().apply(template);

        assertThat(template.request().toString()).isEqualTo(before);
        assertThat(template.method()).isEqualTo("POST");
    }
}
