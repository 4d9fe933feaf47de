/*
 * Contract for getting an event's sampling rule, either as a task or immediately (null when
 * absent), and for registering an event's JSON-to-rule transform.
 */
package com.aliyun.emas.apm.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tasks.ApiResult;

/**
 *  负责在全局初始化的时候，获取一些配置文件
 *
 *
 */
public interface SettingProvider {


    //以异步回调的方式，获取event 采样率
    @NonNull
    ApiResult<EventRule> getEventRuleAsync(@NonNull String eventId);

    //以同步的方式获取event 采样率
    @Nullable
    EventRule getEventRuleSync(@NonNull String eventId);


    void setTransform(@NonNull String eventId, @NonNull EventRuleTransform transform);


}
