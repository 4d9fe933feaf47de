package com.aliyun.emas.apm.components;

import java.util.List;

/**
 * Declares a library's components to the runtime.
 */
public interface ComponentRegistrar {
    List<Component<?>> getComponents();
}
