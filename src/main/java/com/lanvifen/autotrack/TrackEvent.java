/*
 * Runtime-retained method annotation that carries an event name and a properties string.
 */
package com.lanvifen.autotrack;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: 自定义事件埋点的注解
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value =  ElementType.METHOD)
public @interface TrackEvent {
    /**
     * Empty when not given.
     */
    String eventName() default "";

    /**
     * Defaults to the text of an empty JSON object.
     */
    String properties() default "{}";
}
