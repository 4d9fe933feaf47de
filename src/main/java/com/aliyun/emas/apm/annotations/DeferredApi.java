package com.aliyun.emas.apm.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that runs once a deferred value is available.
 */
@Documented
@Target(ElementType.METHOD)
public @interface DeferredApi {
}
