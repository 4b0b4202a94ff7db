/*
 * Marker annotation with no attributes, allowed on classes and methods and kept at runtime for
 * reflective lookup.
 */
package com.lanvifen.autotrack;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.METHOD})
public @interface Instrumented {
}
