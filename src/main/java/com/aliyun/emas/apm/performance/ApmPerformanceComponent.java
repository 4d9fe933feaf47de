package com.aliyun.emas.apm.performance;

import com.aliyun.emas.apm.BaseComponent;

import n.p0_2;

/**
 * Performance analysis component
 */
public class ApmPerformanceComponent extends BaseComponent {
    @Override
    @p0_2
    public String getProductId() {
        // PerformanceRegistrar builds the core only when this component class is among the
        // configured components.
        return "performanceAnalysis";
    }
}
