/*
 * Names the memory analysis product; the registrar creates the monitor only when this class is in
 * the app's component list.
 */
package com.aliyun.emas.apm.mem.monitor;

import com.aliyun.emas.apm.BaseComponent;

import androidx.annotation.NonNull;

public class ApmMemMonitorComponent extends BaseComponent {

    @NonNull
    @Override
    public String getProductId() {
        return "memoryAnalysis";
    }
}
