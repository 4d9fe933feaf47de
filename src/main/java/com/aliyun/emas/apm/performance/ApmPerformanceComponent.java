/*
 * Identifies the performance product by its product id; PerformanceRegistrar builds the
 * performance core only when this class is among the configured components.
 */
package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.BaseComponent;

import androidx.annotation.NonNull;

/**
 * Performance analysis component
 */
public class ApmPerformanceComponent extends BaseComponent {
    @Override
    @NonNull
    public String getProductId() {
        return "performanceAnalysis";
    }
}
