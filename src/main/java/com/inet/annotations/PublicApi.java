package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as public API of the framework that plugins can use and implement.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( ElementType.TYPE )
public @interface PublicApi {
}
