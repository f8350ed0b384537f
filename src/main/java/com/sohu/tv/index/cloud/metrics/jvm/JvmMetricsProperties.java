/*
 * Binds the jvm.metrics prefix; the class declares no properties.
 */
package com.sohu.tv.index.cloud.metrics.jvm;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "jvm.metrics")
public class JvmMetricsProperties {
}
