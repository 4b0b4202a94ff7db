/*
 * Marker annotation for methods, with no attributes, kept at runtime so reflection can find it.
 */
package com.lanvifen.autotrack;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
public @interface IgnoreTrackOnClick {
}
