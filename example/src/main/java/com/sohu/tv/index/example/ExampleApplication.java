/*
 * Starts the sample application; the annotations on this class decide which metric features join
 * the Spring context that run() builds.
 */
package com.sohu.tv.index.example;

import com.sohu.tv.index.cloud.metrics.atlas.EnableIndexAtlas;
import com.sohu.tv.index.cloud.metrics.exceptions.EnableLogExceptionMetrics;
import com.sohu.tv.index.cloud.metrics.jvm.EnableJvmMetrics;
import com.sohu.tv.index.cloud.metrics.tomcat.EnableTomcatThreadPool;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application that uses the library: the four annotations, and the auto-configured parts.
 */
@SpringBootApplication
@EnableIndexAtlas
@EnableJvmMetrics
@EnableTomcatThreadPool
@EnableLogExceptionMetrics
public class ExampleApplication {

    public static void main(String[] args) {
        // Passing args through lets command-line options such as --server.port=9090 override the
        // properties file.
        SpringApplication.run(ExampleApplication.class, args);
    }
}
