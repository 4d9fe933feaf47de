package com.aliyun.emas.apm.mem.monitor;

import com.aliyun.emas.apm.BaseComponent;

import n.p0_2;

/**
 * Product id "memoryAnalysis". Listing this class in the options' components enables the monitor.
 */
public class ApmMemMonitorComponent extends BaseComponent {

    @p0_2
    @Override
    public String getProductId() {
        return "memoryAnalysis";
    }
}
