package com.aliyun.emas.apm.custom.event;

import com.aliyun.emas.apm.BaseComponent;

import androidx.annotation.NonNull;

/**
 * Listing this class in the options' components makes ApmCustomEventRegistrar build ApmCustomEvent.
 */
public class ApmCustomEventComponent extends BaseComponent {
    @Override
    @NonNull
    public String getProductId() {
        return "customEvent";
    }
}
