/*
 * Lets an application class turn on Atlas metrics by adding this annotation, which makes Spring
 * import SohuAtlasMetricsAutoConfiguration into the context.
 */
package com.sohu.tv.index.cloud.metrics.atlas;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import(value = {SohuAtlasMetricsAutoConfiguration.class})
public @interface EnableIndexAtlas {

}
