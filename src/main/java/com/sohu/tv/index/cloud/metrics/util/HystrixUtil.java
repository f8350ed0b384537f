/*
 * Builds the metric-name patterns to exclude, most ending in a wildcard: Hystrix, response and
 * zone statistics, plus Eureka client and discovery HTTP client metrics. Each call returns a new
 * mutable list, so callers may add to it.
 */
package com.sohu.tv.index.cloud.metrics.util;

import java.util.ArrayList;
import java.util.List;

public class HystrixUtil {

    public static List<String> excludeMetrics() {
        List<String> list = new ArrayList<String>();
        list.add("hystrix.*");
        list.add("response.*");
        list.add("ZoneStats_*");
        // eureka
        list.add("eurekaClient.registry.lastUpdate*");
        list.add("eurekaClient.registration.lastHeart*");
        list.add("eurekaClient.resolver.*");
        list.add("eurekaClient.transport.request*");
        list.add("DiscoveryClient-HTTPClient*");
        list.add("hystrix.HystrixCommand.*");
        return list;
    }
}
